/*
 * Holds the settings of one documentation build, fed one line at a time through append, where each
 * line is a command word, a space and a value that lands in a matching field. After all lines are
 * read, prepareAndVerify creates the output folders and checks that the sources and the title are
 * present. verifyFtp hands the target settings to FtpUtil.verify. The getters expose the same
 * values to the rest of the generator, and each field stays null until its command has been
 * appended.
 */
package com.vallevo.projectutil.docgenerator;

import java.io.File;
import java.io.IOException;

class DocBookProcess {
    private String cssDestDir;

    private String cssSrcDir;

    private String pictSrcDir;

    private String pictDestDir;

    private String srcDocBookFile;

    private String buildDir;

    private String instructionsFile;

    private String title;

    private String targetDir;

    private String targetHost;

    private String targetUser;

    private String targetPassword;

    public void append(String line) {
        // Only the first space splits command from value, so the value may itself hold spaces:
        // 'title User Guide' sets the title to 'User Guide'. A line with no space is dropped, and
        // so is a line with a leading space, because it gives an empty command.
        int firstSpace=line.indexOf(' ');
        if (firstSpace<0) {
            return;
        }
        String cmd=line.substring(0,firstSpace);
        String param=line.substring(firstSpace+1);

        // Unknown commands fall through without effect, and a repeated command overwrites the
        // earlier value.
        if ("title".equals(cmd)) {
            setTitle(param);
        } else if ("srcfile".equals(cmd)) {
            setSrcFile(param);
        } else if ("instructionfile".equals(cmd)) {
            setInstructionfile(param);
        } else if ("builddir".equals(cmd)) {
            setBuildDir(param);
        } else if ("pictsrc".equals(cmd)) {
            setPictSrc(param);
        } else if ("pictdest".equals(cmd)) {
            setPictDest(param);
        } else if ("csssrc".equals(cmd)) {
            setCssSrc(param);
        } else if ("cssdest".equals(cmd)) {
            setCssDest(param);
        } else if ("targetdir".equals(cmd)) {
            setTargetDir(param);
        } else if ("targethost".equals(cmd)) {
            setTargetHost(param);
        } else if ("targetuser".equals(cmd)) {
            setTargetUser(param);
        } else if ("targetpassword".equals(cmd)) {
            setTargetPassword(param);
        }

    }

    private void setTargetPassword(String targetPassword) {
        this.targetPassword = targetPassword;
    }

    private void setTargetUser(String targetUser) {
        this.targetUser = targetUser;
    }

    private void setTargetHost(String targetHost) {
        this.targetHost = targetHost;
    }

    private void setTargetDir(String targetDir) {
        this.targetDir = targetDir;
    }

    private void setCssDest(String cssDestDir) {
        this.cssDestDir = cssDestDir;

    }

    private void setCssSrc(String cssSrcDir) {
        this.cssSrcDir = cssSrcDir;
    }

    private void setPictSrc(String pictSrcDir) {
        this.pictSrcDir = pictSrcDir;
    }

    private void setPictDest(String pictDestDir) {
        this.pictDestDir = pictDestDir;

    }

    private void setSrcFile(String srcDocBookFile) {
        this.srcDocBookFile = srcDocBookFile;
    }

    private void setBuildDir(String buildDir) {
        this.buildDir = buildDir;
    }

    private void setInstructionfile(String instructionsFile) {
        this.instructionsFile = instructionsFile;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    /**
     * Lists all twelve fields in the form Process{cssDestDir='...', ...}; unset fields print as
     * null.
     */
    public String toString() {
        return new StringBuilder().append("Process{")
                .append("cssDestDir='").append( cssDestDir ).append('\'')
                .append( ", cssSrcDir='" ).append( cssSrcDir ).append( '\'' )
                .append( ", pictSrcDir='" ).append( pictSrcDir ).append( '\'' )
                .append( ", pictDestDir='" ).append( pictDestDir ).append( '\'' )
                .append( ", srcDocBookFile='" ).append( srcDocBookFile ).append( '\'' )
                .append( ", buildDir='" ).append( buildDir ).append( '\'' )
                .append( ", instructionsFile='" ).append( instructionsFile ).append( '\'' )
                .append( ", title='" ).append( title ).append( '\'' )
                .append( ", targetDir='" ).append( targetDir ).append( '\'' )
                .append( ", targetHost='" ).append( targetHost ).append( '\'' )
                .append( ", targetUser='" ).append( targetUser ).append( '\'' )
                .append( ", targetPassword='" ).append( targetPassword ).append( '\'' )
                .append( '}' ).toString();
    }

    public String getCssDestDir() {
        return cssDestDir;

    }

    public String getCssSrcDir() {
        return cssSrcDir;
    }

    public String getPictSrcDir() {
        return pictSrcDir;
    }

    public String getPictDestDir() {
        return pictDestDir;
    }

    public String getSrcDocBookFile() {
        return srcDocBookFile;
    }

    public String getBuildDir() {
        return buildDir;
    }

    public String getInstructionsFile() {
        return instructionsFile;
    }

    public String getTitle() {
        return title;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public String getTargetHost() {
        return targetHost;
    }

    public String getTargetUser() {
        return targetUser;
    }

    public String getTargetPassword() {
        return targetPassword;
    }

    /**
     * Output folders are created first and the sources checked afterwards, so a failing source
     * check can leave freshly created folders behind. mkdirs returns false for a folder that
     * already exists, which is why success is judged by isDirectory instead.
     */
    public void prepareAndVerify() throws IOException {
        // buildDir, cssDestDir and pictDestDir must be set, since constructing a File from a null
        // path throws NullPointerException rather than the IOException used for the other
        // failures.
        File f=new File(buildDir);
        f.mkdirs();
        if (!f.isDirectory()) {
            throw new IOException(f+":Could not make build dir");
        }
        // The two destination folders are resolved beneath buildDir, while the source paths
        // checked below are used as given, relative to the working directory when not absolute.
        f=new File(buildDir,cssDestDir);
        f.mkdirs();
        if (!f.isDirectory()) {
            throw new IOException(f+":Could not make CSS dir");
        }
        f=new File(buildDir,pictDestDir);
        f.mkdirs();
        if (!f.isDirectory()) {
            throw new IOException(f+":Could not make pict dir");
        }
        if (!new File(cssSrcDir).isDirectory()) {
            throw new IOException(cssSrcDir+":No CSS src dir");
        }
        if (!new File(pictSrcDir).isDirectory()) {
            throw new IOException(pictSrcDir+":No pict src dir");
        }
        if (!new File(srcDocBookFile).isFile()) {
            throw new IOException(srcDocBookFile+":No dockbook src file");
        }
        if (!new File(instructionsFile).isFile()) {
            throw new IOException(instructionsFile+":No instructions file");
        }
        // A title made only of whitespace counts as missing.
        if (title==null||title.trim().length()==0) {
            throw new IOException("Missing title");
        }
    }

    /**
     * Arguments go in the order directory, host, password, user; any check on them is done by
     * FtpUtil.
     */
    public void verifyFtp() throws IOException {
        FtpUtil.verify(targetDir,targetHost,targetPassword,targetUser);
    }
}
