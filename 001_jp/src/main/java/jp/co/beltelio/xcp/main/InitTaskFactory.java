/*
 * Builds the startup task list from system properties: each property that is present adds Task
 * entries, each wrapping a class name and a static method name, and the sorted array goes to Main,
 * which submits the tasks in that order.
 */
package jp.co.beltelio.xcp.main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InitTaskFactory
{
    public static Task[] getTasks()
    {
        List list = new ArrayList();
        // If any of the three services is set, launch (1) and startPolling (100) are added only
        // once, even when several of these properties are set.
        if( definedProperty("xcp.service.cstm")
            || definedProperty("xcp.service.iccg.denso")
            || definedProperty("xcp.service.iccg.elatec.twn3.hidprox"))
        {
            list.add( new Task( 1, new StaticVoidCallable("jp.co.beltelio.xcp.hotplugd.Initializer", "launch") ) );
            list.add( new Task( 100, new StaticVoidCallable("jp.co.beltelio.xcp.hotplugd.Initializer", "startPolling") ) );
        }
        if( definedProperty("xcp.service.cstm") )
        {
            list.add( new Task( 10, new StaticVoidCallable( "jp.co.beltelio.xcp.plugin.api.XprFacade", "launch" ) ) );
        }
        if( definedProperty("xcp.service.iccg.denso") )
        {
            list.add( new Task( 50, new StaticVoidCallable( "jp.co.beltelio.xcp.smartcardio.contactless.ICCG2Init", "addProvider" ) ) );
        }
        if( definedProperty("xcp.service.iccg.elatec.twn3.hidprox") )
        {
            list.add( new Task( 50, new StaticVoidCallable( "jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid.HIDInit", "addProvider" ) ) );
        }
        if( definedProperty("xcp.service.cstm") )
        {
            list.add( new Task( 200, new StaticVoidCallable( "jp.co.beltelio.xcp.webserver.ConfigServer", "launch" ) ) );
        }
        // Sorting uses Task's own ordering, so the order of the add calls above does not by itself
        // fix the order returned.
        Collections.sort( list );
        return (Task[])list.toArray(new Task[0]);
    }

    private static boolean definedProperty( final String property )
    {
    	// Only the presence of the property counts, not its value.
    	if( System.getProperty(property) != null )
    		return true;
    	else
    		return false;
    }
}
