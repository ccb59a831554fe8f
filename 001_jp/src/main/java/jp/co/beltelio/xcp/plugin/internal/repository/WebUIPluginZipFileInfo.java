/*
 * Records what the engine's zip scan found in a WebUI archive: the jar entry name, the war entry
 * and its size, and each config file with its size. The totals feed the free-space check made
 * before storing.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebUIPluginZipFileInfo
{
    private String jarFileName;
    private String warFileName;
    private long warFileSize;
    /**
     * Maps each config file name to its size as a Long; a repeated name replaces the earlier size
     * without raising the count.
     */
    private Map configFileNameAndSizes = new HashMap();

    /**
     * コンストラクタ。
     */
    public WebUIPluginZipFileInfo()
    {
        jarFileName = null;
        warFileName = null;
        warFileSize = 0L;
    }
    
    public String getJarFileName()
    {
        return jarFileName;
    }

    public void setJarFileName(String jarFileName)
    {
        this.jarFileName = jarFileName;
    }
    
    public String getWarFileName()
    {
        return warFileName;
    }
    
    public long getWarFileSize()
    {
        return warFileSize;
    }

    public void setWarFileName(String warFileName, long warFileSize)
    {
        this.warFileName = warFileName;
        this.warFileSize = warFileSize;
    }
    
    public void addConfigFile(String filename, long size)
    {
        configFileNameAndSizes.put(filename, new Long(size));
    }
    
    public String[] getConfigFileNames()
    {
        // The order is that of the HashMap, not the order of entries in the archive.
        return (String[]) configFileNameAndSizes.keySet().toArray(new String[0]);
    }

    public long getConfigFileSize(String name)
    {
        // The name must be one returned by getConfigFileNames; for an unknown name the lookup is
        // null and unboxing throws NullPointerException.
        return ((Long) configFileNameAndSizes.get(name)).longValue();
    }
    
    public int getConfigFileCount()
    {
        return configFileNameAndSizes.size();
    }
    
    /**
     * Sums the config sizes plus the war size, leaving out the jar; a war of 1000 with configs of
     * 200 and 50 gives 1250.
     */
    public long getTotalSize()
    {
        long totalSize = 0;
        for (Iterator it = configFileNameAndSizes.values().iterator(); it.hasNext(); )
        {
            Long size = (Long) it.next();
            totalSize += size.longValue();
        }
        totalSize += warFileSize;
        return totalSize;
    }
}
