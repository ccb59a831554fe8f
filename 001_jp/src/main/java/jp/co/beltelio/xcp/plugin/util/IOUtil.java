/*
 * Static file helpers for the plugin repository: copying a file, deleting a directory tree,
 * creating an empty file, extracting a single zip entry to a file, and loading a properties file
 * into a map through PropertyUtil. Failures to close streams or to delete files are logged rather
 * than thrown.
 */
package jp.co.beltelio.xcp.plugin.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.beltelio.xcp.plugin.internal.repository.PropertyUtil;

/**
 * IOUtil
 *
 */
public final class IOUtil {
    /**
     * The system property overrides the logger name. Otherwise the class name is used.
     */
    private static String loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername", IOUtil.class.getName());
    /**
     * The logger name is read from the system property when the class loads, falling back to this
     * class's name.
     */
    private static Logger logger = Logger.getLogger(loggerName);
    
    /**
     * Missing parent directories of dest are created first, but the mkdirs result is ignored, so a
     * parent that cannot be created shows up as the FileOutputStream failing. The copy runs in
     * 8192-byte blocks and overwrites dest; close failures are printed and logged, not thrown.
     */
    public static void fileCopy(File src,File dest) throws IOException{
        if(!src.exists()){
            throw new FileNotFoundException();
        }
        if ((!dest.exists()) && (dest.getParent() != null)) {
            if (!dest.getParentFile().mkdirs()) {
                ;
            }
        }
        InputStream is = null;
        OutputStream os = null;
        try{
            is  = new FileInputStream(src);
            os = new FileOutputStream(dest);
            byte[] b = new byte[8192];
            int l = 0;
            while((l = is.read(b)) != -1){
                os.write(b,0,l);
            }
        }finally{
            if(is != null){
                try{
                    is.close();
                }catch(IOException ex){
                    ex.printStackTrace();
                    logger.warning(ex.getMessage());
                }
            }
            if(os != null){
                try{
                    os.close();
                }catch(IOException ex){
                    ex.printStackTrace();
                    logger.warning(ex.getMessage());
                }
            }
        }
    }
    
    /**
     * Recurses depth-first so that each directory is emptied before its own delete. listFiles
     * returns null when dir is missing or is not a directory, and then only the final delete is
     * tried. A failed delete is logged and the walk continues, so this method never throws for it.
     */
    public static void deleteDirectoryAndFiles(File dir) {
        File[] children = dir.listFiles();
        if(children != null) {
            for (int i=0; i<children.length; i++) {
                if(children[i].isDirectory()) {
                    deleteDirectoryAndFiles(children[i]);
                }
                else {
                    if (!children[i].delete()) {
                        logger.warning("Unable to delete "+children[i]);
                    }
                }
            }
        }
        if (!dir.delete()) {
            logger.warning("Unable to delete "+dir);
        }
    }
    
    /**
     * create the file if it does not exist
     * @param file
     * @return always true
     * @throws IOException
     */
    public static boolean createFileIfNotExist(final File file) throws IOException {
        // Returns true in every case, even when createNewFile fails; that failure is only logged
        // as severe.
        if (!file.exists()) {
            if (!file.createNewFile()) {
                LoggerUtil.severe("Cannot create file, "+file);
            }
        }
        
        return true;
    }
    
    /**
     * unzip
     * @param srcFile
     * @param destFile
     * @param zipEntryName
     * @throws IOException
     */
    public static void unzipFile(File srcFile,File destFile,String zipEntryName) throws IOException{

        byte[] buf = new byte[2048];
        BufferedInputStream bis = null;
        ZipEntry zipEntry = null;
        ZipFile zip = null;
        BufferedOutputStream bos = null;
        FileOutputStream fout = null;
        
        try {
            zip = new ZipFile(srcFile);
            zipEntry = zip.getEntry(zipEntryName);
            if (zipEntry == null) {
                // Returns without creating destFile, so a caller cannot tell a missing entry from
                // a successful extraction.
                return; // no such entry: nothing to extract
            }
            bis = new BufferedInputStream(zip.getInputStream(zipEntry));
            // destFile must have a parent path; missing parent directories are created before the
            // output stream opens.
            if (!destFile.getParentFile().exists()) {
                destFile.getParentFile().mkdirs();
            }
            
            fout = new FileOutputStream(destFile);
            bos = new BufferedOutputStream(fout);
            int size = 0;
            // read returns -1 at end of stream; each pass writes the up to 2048 bytes just read.
            while((size = bis.read(buf))>=0) {
                bos.write(buf , 0 , size);
            }
        }
        catch(FileNotFoundException fe) {
            throw fe;
        }
        catch(IOException ie) {
            throw ie;
        }
        finally {
            // Streams are closed outermost first, so closing bos flushes its buffered bytes into
            // fout. Each close failure is logged as severe and not rethrown.
            if (bos != null) {
                try {
                    bos.close();
                }
                catch(IOException ioe) {
                    LoggerUtil.severe(ioe.getMessage());
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                }
                catch(IOException ioe) {
                    LoggerUtil.severe(ioe.getMessage());
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                }
                catch(IOException ioe) {
                    LoggerUtil.severe(ioe.getMessage());
                }
            }
            if (zip != null) {
                try {
                    zip.close();
                }
                catch(IOException ioe) {
                    LoggerUtil.severe(ioe.getMessage());
                }
            }
        }
    }
    
    /**
     * metadata read
     * @param reposPath
     * @param fileName
     * @param rMap
     * @throws IOException
     */
    public static void restoreProperties(String reposPath,String fileName,Map rMap) throws IOException {
        // An empty file is created when none exists, so a new repository loads without error; its
        // entries are then read into rMap by PropertyUtil.load.
        File f = new File(reposPath,fileName);
        createFileIfNotExist(f);
        PropertyUtil.load(f,rMap);
    }

}
