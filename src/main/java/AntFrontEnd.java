import com.vallevo.ant.frontend.FileTreeSnapshot;
import com.vallevo.ant.frontend.FrontEndInitializer;
import com.vallevo.ant.frontend.ProgressListener;
import com.vallevo.ant.frontend.TargetLauncher;

import javax.swing.SwingUtilities;

import org.apache.tools.ant.Task;

public class AntFrontEnd extends Task {
    TargetLauncher targetLauncher = new TargetLauncher();
    volatile String file;
    ProgressListener progressListener = new FileTreeSnapshot();

    /**
     * The front end is built later on the Swing event thread, so it may not exist yet when the
     * launcher starts below; both share one launcher instance.
     */
    public void execute() {
        FrontEndInitializer initializer = new FrontEndInitializer();
        initializer.setProject(getProject());
        initializer.setTargetLauncher(targetLauncher);
        SwingUtilities.invokeLater(initializer);
        targetLauncher.setProject(getProject());
        targetLauncher.setProgressListener(progressListener);
        targetLauncher.start();
    }
}
