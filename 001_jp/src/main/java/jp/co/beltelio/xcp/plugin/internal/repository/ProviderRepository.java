package jp.co.beltelio.xcp.plugin.internal.repository;

import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.util.LoggerUtil;

/**
 * Provides functionality of <code>Provider</code> retention.
 *
 */
public class ProviderRepository {
	
	/**
	 * Repository which stores <code>key: Provider name/value: Provider</code> pair.
	 */
	private Map repository = new HashMap();
	
	/**
	 * Returns a list of <code>Provider</code>s which are registered to the inner repository. 
	 * @return list of <code>Provider</code>s this object manages.
	 */
	public Provider[] list() {
		// Order follows HashMap iteration. It is neither insertion order nor Security priority.
		return (Provider[]) repository.values().toArray(new Provider[0]);
	}
	
	/**
	 * Adds a <code>Provider</code> to the repository. 
	 * If the specified <code>Provider</code> is already stored, nothing happens.
	 * @param p a <code>Provider</code> to be added
	 * @return <code>true</code> if the specified <code>Provider</code> has successfully been added, 
	 * <code>false</code> otherwise
	 */
	public boolean addProvider(Provider p) {
		// Names are the key, so a second Provider object with a name already present is refused
		// and the first one stays.
		if (!repository.containsKey(p.getName())) {
			repository.put(p.getName(), p);
			return true;
		}
		return false;
	}
	
	/**
	 * Removes a <code>Provider</code> from the repository. 
	 * @param name name of the target <code>Provider</code> to be removed
	 * @return the removed <code>Provider</code> or <code>null</code> if the target 
	 * <code>Provider</code> does not exist
	 */
	public Provider removeProvider(String name) {
		// The Security entry is removed by name, so any installed provider with that name goes,
		// even one installed from elsewhere.
		if (repository.containsKey(name)) {
			/* First, if the Provider is registered, remove from java.security */
			if (Security.getProvider(name) != null) {
				Security.removeProvider(name);
			}
			/*
			 * Next, remove it from the storage and return.
			 */
			return (Provider) repository.remove(name);
		}
		return null;
	}
	
	/**
	 * Determines whether a <code>Provider</code> in the repository offers the specified service
	 * @param name name of the target service
	 * @return <code>true</code> if a <code>Provider</code> has a key starting with the service name, 
	 * <code>false</code> otherwise
	 */
	public boolean existService(String name) {
		// Matches provider property keys such as "Cipher.AES" for name "Cipher". The trailing "."
		// keeps "Cipher" from matching keys like "CipherX.Y".
		Iterator ite = repository.values().iterator();
		while (ite.hasNext()) {
			Provider p = (Provider) ite.next();
			Iterator itr = p.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				if (key.startsWith(name + ".")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Determines whether a <code>Provider</code> in the repository accepted by the 
	 * <code>Filter</code> offers the specified service
	 * @param name name of the target service
	 * @param filter a <code>Filter</code> object with which evaluates <code>Provider</code>s in
	 *  the repository
	 * @return <code>true</code> if an accepted <code>Provider</code> has a key starting with 
	 * the service name, <code>false</code> otherwise
	 */
	public boolean existService(String name, Filter filter) {
		Iterator ite = repository.values().iterator();
		while (ite.hasNext()) {
			Provider p = (Provider) ite.next();
			// Providers the filter rejects are skipped without looking at their keys. filter must
			// not be null.
			if (filter.isAccept(p)) {
				Iterator itr = p.keySet().iterator();
				while (itr.hasNext()) {
					String key = (String) itr.next();
					if (key.startsWith(name + ".")) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Registers <code>Provider</code>s with their names. If some of the <code>Provider</code>s 
	 * are already registered, they are ignored. 
	 * @param providers <code>Provider</code>s to be registered
	 */
	public void registProviders(Provider[] providers) {
		// This works only on Security; the repository map is neither read nor changed. Presence is
		// checked by provider name, and addProvider places new providers after all existing ones.
		for (int i = 0; i < providers.length; i++) {
			if (Security.getProvider(providers[i].getName()) == null) {
				Security.addProvider(providers[i]);
				LoggerUtil.info(providers[i].getName() + " installed");
			} else {
				LoggerUtil.info(providers[i].getName() + " exist");
			}
		}
	}

	/**
	 * Registers the specified <code>Provider</code> as a security provider.
	 * @param name name of the <code>Provider</code> to be registered
	 * @return <code>true</code> if the specified <code>Provider</code> has successfully been 
	 * registered, <code>false</code> otherwise
	 */
	public boolean registProvider(String name) {
		// Only providers already stored through addProvider can be installed. Both failure cases
		// return false and differ only in the log message.
		if (repository.containsKey(name)) {
			if (Security.getProvider(name) == null) {
				Security.addProvider((Provider) repository.get(name));
				return true;
			} 
			LoggerUtil.warning(name + " is already registered");
			return false;
		}
		LoggerUtil.warning(name + " is not added");
		return false;
	}

	/**
	 * Unregisters the specified <code>Provider</code> as a security provider.
	 * @param name name of the <code>Provider</code> to be unregistered
	 */
	public void unregistProvider(String name) {
		// The repository entry is kept, so registProvider can install the same provider again
		// later.
		Security.removeProvider(name);
	}

	/**
	 * Gets plugin <code>Provider</code> objects.
	 * @param className list of classes which are implemented as security provider class
	 * @param clsLoader class loader which knows such providers
	 * @return list of properly loaded <code>Provider</code>s
	 * @throws PluginEngineException if the class does not exist or is not loaded properly
	 */
	public static Provider[] getProviders(List className, ClassLoader clsLoader) throws PluginEngineException {
		// The result keeps list order and has one slot per name. Nothing is added to the
		// repository or to Security here. The cast fails if a named class is not a Provider.
		Provider[] ret = new Provider[className.size()];
		for (int i = 0; i < className.size(); i++) {
			ret[i] = (Provider) InstanceUtil.newInstance(clsLoader, (String)  className.get(i), new Class[0], new Object[0]);
	    }
		return ret;
	}
	
	/**
	 * Does nothing.
	 *
	 */
	public void removeAllProviders() {
	}

	/**
	 * Unregisters <code>Provider</code>s in the list.
	 * @param providerNames class name of <code>Provider</code>s to be unregistered
	 */
	public void unregistProviders(List providerNames) {
		// Matching uses the class name, not the provider name, so every installed provider of that
		// class is removed. The array is fetched once, so removals do not disturb the loop.
		Provider[] currentProviders = Security.getProviders();
		for (Iterator itr = providerNames.iterator(); itr.hasNext();) {
			String name = (String) itr.next();
			for (int i = 0; i < currentProviders.length; i++) {
				if (currentProviders[i].getClass().getName().equals(name)) {
					Security.removeProvider(currentProviders[i].getName());
				}
			}
		}
	}
	
	/**
	 * Unregisters all <code>Provider</code>s in the list.
	 * @param providers list of <code>Provider</code>s to be unregistered
	 */
	public void removeProviders(Provider[] providers) {
		// Only Security is changed; the repository still holds these providers.
		for (int i = 0; i < providers.length; i++) {
			Security.removeProvider(providers[i].getName());
		}
	}
	
	/**
	 * Determines whether a certain <code>Provider</code> meets conditions.
	 *
	 */
	public interface Filter {
		
		/**
		 * Determines whether a specified <code>Provider</code> meets conditions.
		 * @param p target <code>Provider</code>
		 * @return <code>true</code> if the specified <code>Provider</code> is accepted, <code>false</code> otherwise
		 */
		boolean isAccept(Provider p);
	}
}
