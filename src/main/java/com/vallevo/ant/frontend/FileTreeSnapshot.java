/*
 * Takes a snapshot of last-modified times for every file under a fixed root before an Ant target
 * runs, rescans afterwards, and shows the added and modified files in an HTML pane. begin() clears
 * the earlier results and records the first snapshot. finished() rescans and compares each file
 * against that snapshot. refreshList() renders the result and shows the window. TargetLauncher
 * calls these three in that order around each target. Files removed between the two scans are not
 * reported.
 */
package com.vallevo.ant.frontend;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class FileTreeSnapshot implements ProgressListener
{

    private JFrame frame;
    private JEditorPane fileListPane = new JEditorPane("text/html","");

    private String srcPath = "/home/user/projects2";


    /**
     * preItems is only looked up by path, while the added and modified maps are TreeMaps so the
     * listing comes out sorted by path.
     */
    private Map<String,FileItem> preItems = new HashMap<String,FileItem>();
    private Map<String,FileItem> addedItems = new TreeMap<String,FileItem>();
    private Map<String,FileItem> modifiedItems = new TreeMap<String,FileItem>();

    public FileTreeSnapshot()
    {
        frame = new JFrame("Change monitor");
        frame.setSize(450,700);
        frame.setLocation(450, 0);
        final JScrollPane scrollPane = new JScrollPane();
        frame.add(scrollPane);
        scrollPane.setViewportView(fileListPane);
    }



    private void process(boolean postProcess) throws IOException
    {
        File srcFile = new File(srcPath);
        process(srcFile,postProcess);
    }

    private void process(File file, boolean postProcess) throws IOException
    {

        if ( file.isDirectory() )
        {
            // This subdirectory is skipped in both scans, so changes inside it never appear.
            if("/home/user/projects2/src".equals(file.getPath()))
            {
                return;
            }

            File[] files = file.listFiles();
            // listFiles returns null for a directory it cannot read; such a directory is then
            // treated as empty.
            for (int i=0; files != null && i< files.length; i++ )
            {
                process(files[i],postProcess);
            }
        }
        else if( postProcess)
        {
            // A path missing from the first snapshot counts as added. A path whose time differs in
            // either direction counts as modified. Unchanged files are ignored.
            FileItem item = preItems.get( file.getPath() );
            if(item==null)
            {
                item = new FileItem(file);
                addedItems.put(file.getPath(),item);
            }
            else
            {
                if(item.getLastMod().longValue() != file.lastModified() )
                {
                    item = new FileItem(file);
                    modifiedItems.put(file.getPath(),item);
                }
            }

        }
        else
        {
            preItems.put(file.getPath(),new FileItem(file));
        }
    }



    public void refreshList()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("<B>");
        builder.append("Total files:");
        // The total is the size of the first snapshot, not of the rescan.
        builder.append( preItems.size());
        builder.append("</B><BR>");
        builder.append("<BR><B>");
        builder.append("Added files:");
        builder.append( addedItems.size() );
        builder.append("</B><BR>");
        for (FileItem fileItem : addedItems.values())
        {
            builder.append(fileItem.toString());
            builder.append("<BR>");
        }
        builder.append("<BR><B>");
        builder.append("Modified files:");
        builder.append( modifiedItems.size() );
        builder.append("</B><BR>");
        for (FileItem fileItem : modifiedItems.values())
        {
            builder.append(fileItem.toString());
            builder.append("<BR>");
        }

        fileListPane.setText(builder.toString());
        // The constructor never shows the frame, so it first appears on the first refresh.
        frame.setVisible(true);
    }



    public void finished()
    {
        try
        {
            fileListPane.setText("Collecting output");
            process(true);
            fileListPane.setText("Output ready");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void begin()
    {
        try
        {
            // Clearing first keeps an earlier run's results from mixing into this one.
            clear();
            fileListPane.setText("Collecting input");
            process(false);
            fileListPane.setText("Performing tasks");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void clear()
    {
        preItems.clear();
        addedItems.clear();
        modifiedItems.clear();
        fileListPane.setText("");
    }

    private static class FileItem
    {
        private Long lastMod;
        private String path;

        public FileItem(File file)
        {
            lastMod = file.lastModified();
            path = file.getPath();
        }

        public Long getLastMod()
        {
            return lastMod;
        }

        @Override
        public String toString()
        {
            // Drops the scan root and its following slash. Every item comes from a scan under
            // srcPath, so the prefix is always present.
            return path.substring("/home/user/projects2/".length());
        }

        public String getPath()
        {
            return path;
        }
    }
}
