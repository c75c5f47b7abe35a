/*
 * Runs shell commands and chmod operations through child processes. Commands go either straight to
 * Runtime.exec or as lines written to the standard input of a /system/bin/sh process, which exits
 * once that input is closed, letting waitFor return. The chmod helpers walk directory trees: one
 * starts a chmod process per entry, another packs every directory into a single chmod of quoted
 * relative globs after changing into the root. Failures to start and interrupted waits are
 * printed, not thrown.
 */
package com.prisavo.tools;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

public class CommandExecutor {
	private static CommandExecutor executor = null;
	private static final String TAG = "CommandExecutor";
	private static final boolean DEBUG = true;
	
	private CommandExecutor(){
		
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards; it
	 * holds no state of its own.
	 */
	public static CommandExecutor getCommandExecutor(){
		if(executor == null){
			executor = new CommandExecutor();
		}
		return executor;
	}
	
	/**
	 * Each array element becomes one line of shell input, and closing the writer ends the shell's
	 * input so it exits and waitFor returns. True only says the shell ran to exit, not that each
	 * command succeeded; false follows an IOException or an interrupt.
	 */
	public boolean execCommands(String[] commands){
		try {
			Process proc = null;
			proc = Runtime.getRuntime().exec("/system/bin/sh",null,new File("/system/bin"));
			if(proc != null){
				PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream())),true);
				for(int i = 0 ; i < commands.length ; i ++){
					out.println(commands[i]);
				}
				
				out.close();
				proc.waitFor();
				proc.destroy();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
/**
 * Works like the array form, with one list element per shell line in list order.
 */
public boolean execCommands(List<String> commandList){
		
		try {
			Process proc = null;
			proc = Runtime.getRuntime().exec("/system/bin/sh",null,new File("/system/bin"));
			if(proc != null){
				PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream())),true);
				for (String command : commandList) {
					out.println(command);
				}
				
				out.close();
				proc.waitFor();
				proc.destroy();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	

	
	/**
	 * Does nothing if rootFile doesn't exist. Otherwise it chmods rootFile, then each entry below
	 * it, starting one process per path and waiting for each, recursing into subdirectories. A
	 * subdirectory is therefore chmodded once as an entry and again as the root of its own call.
	 */
	public static void changeFilesMode(File rootFile,String mode){

		if(rootFile.exists()){
			execCommandWithWaitFor("chmod "+mode+" "+rootFile.getAbsolutePath());
			if(rootFile.isDirectory()){
				for(File curFile:rootFile.listFiles()){
					execCommandWithWaitFor("chmod "+mode+" "+curFile.getAbsolutePath());
					if(curFile.isDirectory())
						changeFilesMode(curFile,mode);
				}
				

			}
		}
	}
	
	/**
	 * Length above which the assembled chmod line is logged as an error; the command still runs.
	 * The value also sizes the builder.
	 */
	private static final int CMD_MAX_LENGTH = 1024;
	public static void changeFilesModeQuicklyForAndroid(File rootFile,String mode){
		StringBuilder cmd = new StringBuilder(CMD_MAX_LENGTH);
		// paths are made relative to rootFile, the shell changes into it first
		cmd.append(".");
		assemblingCommand(cmd,rootFile,rootFile.getAbsolutePath());
		String cpath = cmd.toString();
		String finalCMD = "chmod " + mode  + " " + cpath;
		Log.d(TAG, finalCMD);
		if(finalCMD.length() > CMD_MAX_LENGTH )
			Log.e(TAG, "command too long ,the length is "+finalCMD.length());
		try{
			Process proc = null;
			proc = Runtime.getRuntime().exec("/system/bin/sh",null,new File("/system/bin"));
			if(proc != null){
				PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream())),true);
				// The cd must come first because every path in the chmod line is relative to the
				// root.
				out.println("cd "+shellQuote(rootFile.getAbsolutePath()));
				out.println(finalCMD);
				out.close();
				proc.waitFor();
				proc.destroy();
			}
		}catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Chmods curFile and then each ancestor in turn, stopping before ParentsFile, which keeps its
	 * mode. The stop test compares absolute path strings, so ParentsFile must be curFile or one of
	 * its ancestors written the same way.
	 */
	public static void changeParentsModeQuicklyForAndroid(File curFile,File ParentsFile,String mode){
		boolean isTopFile = curFile.getAbsolutePath().equals(ParentsFile.getAbsolutePath()) ;
		if(!isTopFile){
			execCommandWithWaitFor("chmod "+mode +" "+curFile.getAbsolutePath());
			changeParentsModeQuicklyForAndroid(curFile.getParentFile(),ParentsFile,mode);
		}
	}
	
	/**
	 * Appends one space-separated, quoted directory glob per directory, depth first. Paths under
	 * headPath become ./relative form and others stay absolute; a missing or non-directory file
	 * adds nothing.
	 */
	private static void assemblingCommand(StringBuilder builder,File rootFile,String headPath){
		if(rootFile.exists()&& rootFile.isDirectory()){
			builder.append(" ");
			String absPath = rootFile.getAbsolutePath();
			String relPath = absPath.startsWith(headPath) ? "." + absPath.substring(headPath.length()) : absPath;
			builder.append(shellQuote(relPath)+"/*");
			for(File curFile:rootFile.listFiles()){
				if(curFile.isDirectory()){
					assemblingCommand(builder, curFile, headPath);
				}
			}
		}
	}
	
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
	 * the text literally; for example, it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value){
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Chmods only the contents of file, not file itself, recursing into subdirectories and
	 * starting each chmod without waiting.
	 */
	@Deprecated
	public static void changeModeDirs(File file ,String mode){
		if(file.exists()){
			File[] curFiles = file.listFiles();
			for(File curFile:curFiles){
				try {
					Runtime.getRuntime().exec("chmod "+mode+" "+curFile.getAbsolutePath());
					Log.d("command", "chmod "+mode+" "+curFile.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(curFile.isDirectory())
					changeModeDirs(curFile,mode);
			}
		}
	}
	
	/**
	 * Starts the command and returns at once, without waiting or reading its output.
	 */
	public static void execCommand(String command){
		try {
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks until the command exits; its output is never read.
	 */
	public static void execCommandWithWaitFor(String command){
		try {
			Process process = Runtime.getRuntime().exec(command);
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live standard output of the started process without waiting, so the caller reads
	 * it while the process runs. Returns null if the command couldn't start.
	 */
	public static InputStream getCommandConsole(String command){
		Process curProcess = null;
		InputStream myCommandConsole = null;
		try {
			curProcess = Runtime.getRuntime().exec(command);
			myCommandConsole = curProcess.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return myCommandConsole;
	}
	
	/**
	 * Reads all standard output into memory before waitFor, which keeps the child from stalling on
	 * a full pipe, then returns an in-memory copy. Returns null on a failure to start, a read
	 * error or an interrupt.
	 */
	public static InputStream getCommandConsoleWithBlock(String command){
		Process curProcess = null;
		InputStream myCommandConsole = null;
		try {
			curProcess = Runtime.getRuntime().exec(command);
			myCommandConsole = curProcess.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = myCommandConsole.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			myCommandConsole.close();
			curProcess.waitFor();
			return new ByteArrayInputStream(buffer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}


}
