/*
 * Wraps a plain plugin descriptor so a WebUI plugin can be handled as a WebUIPluginDescriptor.
 * Plugin-level queries are forwarded to the wrapped descriptor, while the web application name and
 * the per-role paths come from a separate WebUIPluginInfo. The engine keeps one wrapper per WebUI
 * plugin and, on update, swaps in fresh WebUI information through updateWebUIInformation, so the
 * same wrapper object stays registered. Equality and hashing depend on the plugin id alone.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;
import java.util.List;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.Version;
import jp.co.beltelio.xcp.plugin.repository.WebUIPluginDescriptor;

/**
 * Description: Webユーザインターフェースアプリケーションのプラグイン定義
 */
public class WebUIPluginDescriptorImpl implements WebUIPluginDescriptor, PluginDescriptorOperation {
	
	/**
	 * Source of the id, name, versions, state, providers and other plugin-level values; it is also
	 * what getPlainDescriptor hands back.
	 */
	private PluginDescriptor plainDescriptor;
	/**
	 * Holds the web application name and role paths; it is reassigned by updateWebUIInformation,
	 * so the getters always read the latest info.
	 */
	private WebUIPluginInfo info;
	
	/**
	 * constructor
	 * @param descriptor 元となるプラグイン定義
	 * @param info WebUIプラグイン情報
	 */
	public WebUIPluginDescriptorImpl(PluginDescriptor descriptor, WebUIPluginInfo info)
	{
		this.plainDescriptor = descriptor;
		this.info = info;
	}
	
	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginDescriptor#getId()
	 */
	public String getId() {
		return plainDescriptor.getId();
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginDescriptor#getName()
	 */
	public String getName() {
		return plainDescriptor.getName();
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginDescriptor#getMainClassName()
	 */
	public String getMainClassName() {
		return plainDescriptor.getMainClassName();
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginDescriptor#getPlatformVersion()
	 */
	public Version getPlatformVersion() {
		return plainDescriptor.getPlatformVersion();
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginDescriptor#getVersion()
	 */
	public Version getVersion() {
		return plainDescriptor.getVersion();
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginDescriptor#getWorkFile(java.lang.String)
	 */
	public File getWorkFile(String location) {
		return plainDescriptor.getWorkFile(location);
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginDescriptor#getState()
	 */
	public int getState() {
		return plainDescriptor.getState();
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginDescriptor#getLastError()
	 */
	public Throwable getLastError() {
		return plainDescriptor.getLastError();
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginDescriptor#getProviders()
	 */
	public List getProviders() {
		return plainDescriptor.getProviders();
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginDescriptor#isDisabled()
	 */
	public boolean isDisabled() {
		return plainDescriptor.isDisabled();
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginDescriptor#needRestart()
	 */
	public boolean needRestart() {
		return plainDescriptor.needRestart();
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.WebUIPluginDescriptor#getWebAppName()
	 */
	public String getWebAppName() {
		return info.getWebAppName();
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.WebUIPluginDescriptor#getPlainDescriptor()
	 */
	public PluginDescriptor getPlainDescriptor()
	{
		return plainDescriptor;
	}
	
	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.WebUIPluginDescriptor#getWebAppPathForAdmin()
	 */
	public String getWebAppPathForAdmin() {
		return info.getWebAppPathForAdmin();
	}
	
	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.WebUIPluginDescriptor#getWebAppPathForCo()
	 */
	public String getWebAppPathForCo() {
		return info.getWebAppPathForCo();
	}
	
	/**
	 * @see jp.co.beltelio.xcp.plugin.repository.WebUIPluginDescriptor#getWebAppPathForCe()
	 */
	public String getWebAppPathForCe() {
		return info.getWebAppPathForCe();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		// Equality is by id against any PluginDescriptor, so a wrapper equals its own plain
		// descriptor and any other descriptor type with the same id. A non-descriptor or null
		// argument gives false.
		if (o instanceof PluginDescriptor) {
			return ((PluginDescriptor) o).getId().equals(getId());
		} else {
			return false;
		}
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Hashes the same id that equals compares, which keeps wrappers consistent as keys in
		// hash-based collections.
		return getId().hashCode();
	}

	/**
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginDescriptorOperation#updateInformation(jp.co.beltelio.xcp.plugin.internal.repository.PluginInfo)
	 */
	public void updateInformation(PluginInfo newInfo) {
		// Only the plain descriptor is refreshed here, and only when it supports this operation;
		// otherwise the call does nothing. The WebUI values are left as they are and change only
		// through updateWebUIInformation.
		if (plainDescriptor instanceof PluginDescriptorOperation)
		{
			((PluginDescriptorOperation)plainDescriptor).updateInformation(newInfo);
		}
	}

	public void updateWebUIInformation(WebUIPluginInfo newInfo)
	{
	    // Later getWebAppName and getWebAppPath* calls return the new values at once; the wrapped
	    // descriptor is not touched.
	    this.info = newInfo;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Prints exactly as the plain descriptor, so the text does not reveal that a wrapper is
		// involved.
		return plainDescriptor.toString();
	}
}
