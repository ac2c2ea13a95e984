/*
 * Runnable that builds a fresh Ant Project as a subproject of the injected project, loads
 * build.xml from the working directory, and opens the target selector window, which feeds clicked
 * target names to the injected TargetQueue. Both setters must be called before run.
 */
package com.vallevo.ant.frontend;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;

public class FrontEndInitializer implements Runnable
{
    private Project project;
    private TargetQueue targetLauncher;

    public void setTargetLauncher(TargetQueue targetLauncher)
    {
        this.targetLauncher = targetLauncher;
    }

    public void setProject(Project project)
    {
        this.project = project;
    }


    public void run()
    {

        String file = "build.xml";

        Project proj = new Project();
        proj.setSystemProperties();
        project.initSubProject(proj);


        Map<String,Target> targets = AntUtilities.getTargetMap(proj, new File(file) );
        TargetSelectorPanel.showInFrame(targets, targetLauncher);


    }
}
