/*
 * Loads the launcher jar's FutureProofer into its own class loader and forwards every
 * IFutureProofer call to it through a proxy built by BaseCoreReflectionUtil.getFutureProofer,
 * whose converters map arguments and results between the two loaders' copies of the interfaces.
 * The constructor creates the loader and the proxy together, and disposes of the loader if
 * building the proxy throws. The remaining methods share the proxy, except writeFile, which does
 * its own work, and dispose, which releases the loader.
 */
package com.cisco.ctc.core;

import sellatix.util.DisposableURLClassLoader;
import sellatix.util.KDebug;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Properties;
import java.util.jar.Manifest;

public class ClientFutureProofer implements IFutureProofer {
    private final String launcherPath;
    /**
     * Owned by this instance and released only by dispose, or by the constructor when loading
     * fails.
     */
    private final DisposableURLClassLoader cl;
    /**
     * Proxy whose inputs and results pass through futureProoferConvertor in both directions.
     */
    private final IFutureProofer fpService;

    public ClientFutureProofer(String launcherPath) 
    throws IOException, ClassNotFoundException, InstantiationException, InvocationTargetException {
        this.launcherPath = launcherPath;
        this.cl = getDummyCl(launcherPath);
        boolean loaded = false;
        try {
            this.fpService = BaseCoreReflectionUtil.getFutureProofer(cl);
            loaded = true;
        } finally {
            // a failed load lets go of the launcher jar
            if (!loaded) cl.dispose();
        }
    }

    private static DisposableURLClassLoader getDummyCl(String launcherPath) 
    throws IOException {
        File f = new File(launcherPath);
        // The canonical path resolves a relative launcherPath against the working directory before
        // it becomes a file URL with an empty host.
        URL[] jars = new URL[] {
            new URL("file", "", f.getCanonicalPath())
        };
        // With a null parent, classes resolve only from the jar and the bootstrap loader, so the
        // jar gets its own copies of the com.cisco.ctc.core types rather than this side's. That is
        // why calls go through proxies and not casts.
        return new DisposableURLClassLoader(jars, null);
    }

    public String getLauncherPath() {
        return launcherPath;
    }


    public String isCoreSoftwareUpgradePossible(Comparable ver) {
        return fpService.isCoreSoftwareUpgradePossible(ver);
    }

    public IJreReqs getJreReqs() {
        return fpService.getJreReqs();
    }

    /**
     * fp reaches the loaded FutureProofer through the proxy's input converter.
     */
    public ArrayList ctcExecArgs(
            ArrayList args, 
            String ctcDir, 
            Properties cmdEnv,
            IFutureProofer fp) 
    throws IOException {
        return fpService.ctcExecArgs(
                args, ctcDir, cmdEnv, fp
        );
    }

    public ArrayList ctcExecArgs(ArrayList args, String ctcDir, Properties cmdEnv)
    throws IOException {
        // This instance becomes fp, so every shorter overload passes itself
        // along.
        return ctcExecArgs(args, ctcDir, cmdEnv, this);
    }

    public ArrayList ctcExecArgs(ArrayList args, String ctcDir)
    throws IOException {
        // The system properties serve as cmdEnv.
        return ctcExecArgs(args, ctcDir, System.getProperties());
    }

    public ArrayList ctcExecArgs(ArrayList args) throws IOException {
        // The launcher path serves as ctcDir.
        return ctcExecArgs(args, getLauncherPath());
    }

    public String getDownloadAreaPreferenceName(String voiceString) {
        return fpService.getDownloadAreaPreferenceName(voiceString);
    }

    public String getCtcCoreFileListUri() {
        return fpService.getCtcCoreFileListUri();
    }

    public IDownloadItem[] readCtcCoreFileList(File downloadDir, InputStream inputStream)
    throws IOException {
        return fpService.readCtcCoreFileList(downloadDir, inputStream);
    }

    public void writeCtcCoreFileList(IDownloadItem[] dls, OutputStream out)
    throws IOException {
        fpService.writeCtcCoreFileList(dls, out);
    }

    public INgrp getNgrp(Manifest launcherJarManifest, String launcherPath)
    throws CoreException {
        return fpService.getNgrp(launcherJarManifest, launcherPath);
    }

    public void writeFile(final File destFile, final String txt)
    throws IOException {
        try {
            // doPrivileged lets the write run with this class's permissions, even when callers on
            // the stack lack file access.
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws IOException {
                    FileWriter fw = null;
                    try {
                        fw = new FileWriter(destFile);
                        fw.write(txt);
                        fw.flush();
                    } finally {
                        if (fw != null) {
                            try {
                                // A close failure is ignored, but an exception from write or
                                // flush still propagates.
                                fw.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            // Unwraps the action's checked exception so callers see the IOException from the
            // FileWriter itself. Unchecked causes are rethrown as they are.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Releases the launcher jar, so calls through fpService should not follow.
     */
    public void dispose() throws NoSuchFieldException, IllegalAccessException {
        this.cl.dispose();
    }
    
    private static final KDebug db = new KDebug("ClientFutureProofer");
}
