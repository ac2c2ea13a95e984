/*
 * A command-line tool that loads one named class through a Javassist ClassPool built from fixed
 * jar paths. It changes every method named isConnected so that the method prints a dot and returns
 * true on entry, then writes the changed class file to a fixed output directory. Control runs from
 * main to updateClasspath, then to process, processClass and processMethod, and updateClasspath
 * must come first so the pool can resolve the class. A class counts as processed if any of its
 * methods was changed, and a RuntimeException records the class name instead of stopping the run.
 */
package com.vallevo.projectutil.rawproxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;

import org.apache.tools.ant.types.FileSet;

public class PatchPlugin
{
	int methodOrdinal = 0;
	private boolean useOrdinal = false;

	private List<FileSet> filesets = new ArrayList<>();
	private String targetClassPath = null;

	/**
	 * The no-argument pool has no system path, so it sees only the jars that updateClasspath
	 * appends.
	 */
	final ClassPool classPool = new ClassPool();
	/**
	 * Filled by process with the names of classes whose processing threw a RuntimeException.
	 */
	private List<String> failClasses = new ArrayList<>();
	/**
	 * Counts the classes written back to disk.
	 */
	private int writeCounter = 0;

	private int skippedToStrings = 0;

	/**
	 * Returns its argument plus one, so 4 gives 5, and Integer.MAX_VALUE wraps to
	 * Integer.MIN_VALUE.
	 */
	public int f(int value)
	{
		value++;
		return value;
	}

	/**
	 * Any checked failure prints its stack trace and exits with status 1.
	 */
	public static void main(String[] args) throws Exception
	{
		try
		{
			PatchPlugin patcher = new PatchPlugin();
			patcher.updateClasspath();
			patcher.process("com.fuhrer.idea.glassfish.server.GlassfishServer");
		}
		catch (NotFoundException e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		catch (CannotCompileException e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		catch (BadBytecode badBytecode)
		{
			badBytecode.printStackTrace();
			System.exit(1);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

	private void updateClasspath() throws NotFoundException
	{
		classPool.appendClassPath("/opt/jdk1.5.0_10/jre/lib/rt.jar");
		classPool.appendClassPath("/opt/idea-6180/lib/openapi.jar");
		classPool.appendClassPath("/opt/idea-6180/plugins/Glassfish/lib/glassfishIntegration.jar");
	}

	public void setTargetClassPath(String targetClassPath)
	{
		this.targetClassPath = targetClassPath;
	}

	public void addFileset(FileSet fileSet)
	{
		filesets.add(fileSet);
	}

	private void process(String className)
		throws NotFoundException, CannotCompileException, BadBytecode, IOException
	{
		System.out.println("PatchPlugin.process");
		System.out.println(" className = " + className);

		try
		{
			// ClassPool.get throws NotFoundException when the class is not on the appended paths,
			// and that exception goes up to main rather than into failClasses.
			final CtClass ctClass = classPool.get(className);

			boolean processed = processClass(ctClass, classPool);
			if (processed)
			{
				writeCounter++;
				// Reached only when at least one method changed, so an unchanged class is not
				// rewritten.
				ctClass.writeFile("/home/jdoe/tmp/gfi");
			}
		}
		catch (RuntimeException e)
		{
			failClasses.add(className);
		}
	}

	private boolean processClass(CtClass ctClass, ClassPool classPool)
		throws NotFoundException, CannotCompileException, BadBytecode
	{
		System.out.println("PatchPlugin.processClass");
		System.out.println(" ctClass = " + ctClass.getName());

		boolean methodProcessed = false;

		// Javassist's getMethods also returns inherited public methods, so each of them is passed
		// to processMethod too.
		final CtMethod[] methods = ctClass.getMethods();
		for (CtMethod ctMethod : methods)
		{
			if (processMethod(ctMethod, classPool))
			{
				methodProcessed = true;
			}
		}
		return methodProcessed;
	}

	private boolean processMethod(CtMethod ctMethod, ClassPool classPool)
		throws NotFoundException, CannotCompileException, BadBytecode
	{
		System.out.println("PatchPlugin.processMethod");
		System.out.println(" ctMethod.getName() = " + ctMethod.getName());
		// Every method named exactly isConnected matches, whatever its parameters.
		if (!"isConnected".equals(ctMethod.getName()))
		{
			return false;
		}

		// insertBefore compiles the block and places it at method entry, so the original body
		// never runs after it. The block compiles only where the method returns boolean; otherwise
		// a CannotCompileException results.
		ctMethod.insertBefore("{ System.out.println(\".\"); return true; }");

		return true;
	}
}
