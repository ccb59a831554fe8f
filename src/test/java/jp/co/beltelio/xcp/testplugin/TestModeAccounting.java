package jp.co.beltelio.xcp.testplugin;

import jp.co.beltelio.xcp.accounting.api.AccountingFacade;
import jp.co.beltelio.xcp.accounting.api.AccountingFacadeException;

/** Run in a JVM of its own in ServiceManager's test mode: prints isEnable, then createContext's outcome. */
public class TestModeAccounting {

    public static void main(String[] args) {
        System.out.println(AccountingFacade.isEnable());
        try {
            AccountingFacade.createContext("alice", "secret", null);
            System.out.println("created");
        } catch (AccountingFacadeException e) {
            System.out.println(e.getMessage());
        }
    }
}
