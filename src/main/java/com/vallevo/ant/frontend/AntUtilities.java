/*
 * Walks a directory tree, parses every .xml file other than build.xml, and records each target
 * element's name together with the file it came from. collectTargets(File) then writes two blocks
 * of text to a fixed output file. The first block is an Ant target wrapper for each collected
 * target, which calls the real target through an ant task. The second block lists the target names
 * defined in two or more files. getTargetMap is separate from this: it loads one build file into
 * an Ant Project and returns its targets sorted by name.
 */
package com.vallevo.ant.frontend;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AntUtilities
{


    public static void collectTargets(File srcFile)
    {
        Collection<CollectedTarget> allTargets = new ArrayList<CollectedTarget>();
        Map<String, TargetName> nameMap = new TreeMap<String,TargetName>();
        // Passing srcFile as topFile lets each CollectedTarget later strip the root's path
        // components and name the wrapper after the path below the root.
        collectTargets(srcFile,allTargets,srcFile);

        System.out.println("allTargets = "+allTargets);


        StringBuilder b = new StringBuilder();
        for (CollectedTarget collectedTarget : allTargets)
        {
            // The init and clean targets get no wrapper, but they still take part in the
            // duplicate-name listing below.
            if("init".equals(collectedTarget.getName())) continue;
            if("clean".equals(collectedTarget.getName())) continue;
            collectedTarget.makeTargetRef(b);
        }
        // Groups targets by name. The TreeMap keeps names sorted, and each TargetName keeps
        // distinct paths, so one file defining a name twice counts once.
        for (CollectedTarget collectedTarget : allTargets)
        {

            String name =  collectedTarget.getName();
            TargetName tn = nameMap.get(name);
            if(tn==null)
            {
                tn = new TargetName(collectedTarget.getName());
                nameMap.put(collectedTarget.getName(),tn);
            }
            tn.addFile(collectedTarget.getPath());
        }
        b.append("\n\n");
        for (TargetName targetName : nameMap.values())
        {
            // Only names found in at least two distinct files are listed.
            if(targetName.getCount()< 2) continue;
            targetName.makeCommonRef(b);
        }
        b.append("\n\n");

        // try-with-resources closes the writer even if the write fails; an IOException is printed
        // and not rethrown.
        try (Writer out = new FileWriter("/home/user/trash/alltargets.txt"))
        {
            out.write(b.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Accumulates the sorted set of distinct file paths that define one target name.
     */
    private static class TargetName
    {
        String name;
        Set<String> files = new TreeSet<String>();

        public TargetName(String name)
        {
            this.name = name;
        }

        public void addFile(String path)
        {
            files.add(path);
        }
        public void makeCommonRef(StringBuilder b)
        {
            b.append(name);
            b.append(":");
            // Appends the Set's own toString, for example "compile:[a/x.xml, b/y.xml]".
            b.append(files);
            b.append("\n\n");
        }
        public int getCount()
        {
            return files.size();
        }
    }

    /**
     * One target found by the scan, with the file holding it and the scan root used to build
     * relative names.
     */
    private static class CollectedTarget
    {
        String name;
        File file;
        private File topFile;

        public CollectedTarget(File file, String name, File topFile)
        {
            this.file = file;
            this.name = name;
            this.topFile = topFile;
        }

        void makeTargetRef(StringBuilder b)
        {
            b.append("    <target name=\"");
            // Splitting on "/" gives the path components; those past the root's component count
            // form the relative part. With root "root" and file "root/web/app.xml", i starts at 1,
            // and target compile becomes "web_app_compile".
            final String[] currentNodes = file.getPath().split("/");
            String[] topNodes = topFile.getPath().split("/");
            int i = topNodes.length;
            for(; i < currentNodes.length; i++)
            {
                String node = currentNodes[i];
                // Keeps only the text before the first dot, so "app.xml" contributes "app".
                b.append(node.split("\\.",2)[0]);
                b.append("_");
            }
            b.append(name);
            b.append("\"");


            // The same components with spaces form the description, for example "Do web app
            // compile".
            b.append(" description=\"Do ");
            for(i = topNodes.length; i < currentNodes.length; i++)
            {
                String node = currentNodes[i];
                b.append(node.split("\\.",2)[0]);
                b.append(" ");
            }
            b.append(name);
            b.append("\" depends=\"init\">\n");


            b.append("        <ant antfile=\"");
            b.append("${PROJECTBASELIB}/scripts");
            // The antfile keeps the full file names, for example
            // ${PROJECTBASELIB}/scripts/web/app.xml.
            for(i = topNodes.length; i < currentNodes.length; i++)
            {
                String node = currentNodes[i];
                b.append("/");
                b.append(node);
            }
            b.append("\" dir=\"");
            if(topNodes.length + 1 >= currentNodes.length)
            {
                b.append("${PROJECTBASELIB}/scripts");
            }
            else
            {
                b.append("${PROJECTBASELIB}/build/");
                b.append(file.getName().split("\\.",2)[0]);
            }
            b.append("\" target=\"");
            b.append(name);
            b.append("\"/>\n");

            b.append("    </target>\n\n");

        }

        @Override
        public String toString()
        {
            return "CollectedTarget{" +
                    "file=" + file +
                    ", name='" + name + '\'' +
                    ", topFile=" + topFile +
                    '}';
        }

        public String getName()
        {
            return name;
        }

        public String getPath()
        {
            return file.getPath();
        }
    }

    public static void collectTargets(File file, Collection<CollectedTarget> allTargets, File topFile)
    {
        System.out.println("AntUtilities.collectTargets");
        System.out.println(" file = " + file);
        String name = file.getName();
        if ( file.isDirectory() )
        {
            // Children returned by listFiles keep the parent's path as prefix, which is what
            // makeTargetRef's component offset relies on.
            File[] files = file.listFiles();
            for (int i=0; i< files.length; i++ )
            {
                collectTargets(files[i],allTargets,topFile);
            }
        }
        else if( file.isFile() && name.endsWith(".xml") && !"build.xml".equals(name) )
        {
            try
            {

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse( file );

                // getElementsByTagName matches target elements at any depth, in document order.
                NodeList targList = doc.getElementsByTagName("target");
                int len = targList.getLength();
                for( int i=0; i< len; i++)
                {
                    Element targ = (Element) targList.item(i);
                    String targetName = targ.getAttribute("name");

                    CollectedTarget collectedTarget  = new CollectedTarget(file, targetName,topFile);
                    allTargets.add(collectedTarget);

                }
            }
            catch (ParserConfigurationException e)
            {
                e.printStackTrace();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
            catch (SAXException e)
            {
                e.printStackTrace();
            }

        }
    }




    /**
     * Parses buildFile into project with the default ProjectHelper. Returns its targets in a TreeMap
     * sorted by name. makeSections starts a header whenever the section changes, so this order
     * decides how sections group.
     */
    public static Map<String,Target> getTargetMap(Project project, File buildFile)
    {
        // The helper parses buildFile and registers its targets in project, which getTargets then
        // returns.
        ProjectHelper helper = ProjectHelper.getProjectHelper();
        helper.parse( project, buildFile);
        Hashtable<String,Target> targets = project.getTargets();
        TreeMap<String, Target> targMap = new TreeMap<String,Target>( targets );
        for (Map.Entry<String,Target> entry : targMap.entrySet())
        {
            String name = entry.getKey();
            Target t = entry.getValue();
            String desc = t.getDescription();


        }

        return targMap;
    }
}
