/*
 * Swing panel that lists Ant targets as HTML links grouped under section headings. Clicking a link
 * queues that target name on the TargetQueue. showInFrame wraps the panel in a window whose
 * closing stops the queue's polling.
 */
package com.vallevo.ant.frontend;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.tools.ant.Target;

class TargetSelectorPanel extends JPanel implements HyperlinkListener
{
    JEditorPane targetListPane = new JEditorPane("text/html","");
    TargetQueue queue;

    public TargetSelectorPanel(TargetQueue queue, Map<String,Target> targets)
    {
        this.queue = queue;

        setLayout( new BorderLayout() );
        // JEditorPane fires hyperlink events only when it is not editable.
        targetListPane.setEditable(false);
        targetListPane.addHyperlinkListener(this);
        final JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(targetListPane);
        add(scrollPane,BorderLayout.CENTER);

        StringBuilder builder = new StringBuilder();
        makeSections(targets, builder);
        targetListPane.setText(builder.toString());
    }

    /**
     * Emits a heading whenever a name's section differs from the previous name's, so grouping
     * depends on the map's iteration order.
     */
    private void makeSections(Map<String, Target> targets, StringBuilder builder)
    {
        // Starting from "" means the first non-empty section gets a heading, while an empty name,
        // whose section is "", gets none.
        String currentSection = "";
        for (String name : targets.keySet())
        {
            String section = getSection(name);

            if(!currentSection.equals(section))
            {
                currentSection = section;
                builder.append("<H2>");
                builder.append(currentSection);
                builder.append("</H2>");
            }

            // skip empty names
            if(name==null || name.length()==0) continue;

            // The unquoted href carries the target name as the URL path, and hyperlinkUpdate
            // recovers it from there.
            builder.append("<A href=http://host/");
            builder.append( name );
            builder.append(">");
            builder.append( name );
            builder.append("</A>");

            // include description, if any
            Target target = targets.get(name);
            if(target != null)
            {
                String descr = target.getDescription();
                if(descr != null)
                {
                    // Inside HTML a newline renders as a space, so the description follows the
                    // link on the same line.
                    builder.append('\n');
                    builder.append(descr);
                }
            }

            // extra newline after section header items.
            if(name.equals(section))
            {
                builder.append("<BR>");
            }
            builder.append("<BR>");
        }
    }

    /**
     * Returns the text before the first underscore when that underscore is past index 0. Otherwise
     * it returns the text before the first uppercase letter after index 0, and otherwise the whole
     * name. Examples: "web_compile" gives "web", "buildAll" gives "build", and "clean" gives
     * "clean".
     */
    private String getSection(String name)
    {
        if(name==null || name.length()==0) return "";

        int uscore = name.indexOf('_');
        if( uscore > 0 )
        {
            return name.substring(0,uscore);
        }
        char[] chars = name.toCharArray();
        // naive camelcase style check
        for( int i=1; i < chars.length; i++)
        {
            if(Character.isUpperCase(chars[i]))
            {
                return name.substring(0,i);
            }
        }
        return name;
    }


    public static void showInFrame(Map<String,Target> targets, final TargetQueue queue)
    {
        JFrame f = new JFrame("Ant front end");
        f.addWindowListener(new WindowListener()
        {
            public void windowOpened(WindowEvent e)
            {
            }

            /**
             * Invoked when a window is in the process of being closed.
             * The close operation can be overridden at this point.
             */
            public void windowClosing(WindowEvent e)
            {
                // Closing the window stops the queue from taking further targets.
                queue.stopPolling();
            }


            public void windowClosed(WindowEvent e)
            {
            }

            public void windowIconified(WindowEvent e)
            {
            }

            public void windowDeiconified(WindowEvent e)
            {
            }

            public void windowActivated(WindowEvent e)
            {
            }

            public void windowDeactivated(WindowEvent e)
            {
            }
        });

        f.getContentPane().add(new TargetSelectorPanel(queue, targets));

        f.setSize(450,700);
        f.setVisible(true);
    }

    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        final HyperlinkEvent.EventType eventType = e.getEventType();
        // Only a click (ACTIVATED) queues a target; hover enter and exit events are ignored.
        if(eventType == HyperlinkEvent.EventType.ACTIVATED)
        {
            URL url = e.getURL();
            // Drops the leading slash of the URL path, so "/web_compile" becomes "web_compile".
            String targetName = url.getFile().substring(1);

            System.out.println("Queueing:" + targetName);
            queue.queueTarget(targetName);
        }

    }
}
