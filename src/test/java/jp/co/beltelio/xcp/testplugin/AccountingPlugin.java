package jp.co.beltelio.xcp.testplugin;

import jp.co.beltelio.xcp.accounting.AccountAttribute;
import jp.co.beltelio.xcp.accounting.AccountingException;
import jp.co.beltelio.xcp.accounting.CurrentImpressionCollection;
import jp.co.beltelio.xcp.accounting.Feature;
import jp.co.beltelio.xcp.accounting.InvalidCredentialException;
import jp.co.beltelio.xcp.accounting.Parameters;
import jp.co.beltelio.xcp.accounting.UpperLimitCollection;
import jp.co.beltelio.xcp.accounting.UserPasswordCredential;
import jp.co.beltelio.xcp.accounting.spi.AccountingModule;
import jp.co.beltelio.xcp.accounting.spi.AccountingProvider;

/**
 * A test accounting plugin: user "alice" with password "secret" has accounts,
 * 12 monochrome copies of at most 500; the attribute "dept" is the session's "dept" parameter.
 */
public class AccountingPlugin implements AccountingProvider {

    public AccountingModule createAccountingModule() {
        return new Module();
    }

    public static class Module implements AccountingModule {
        private final AccountAttribute attribute = new AccountAttribute();
        public boolean terminated;

        public void initialize(UserPasswordCredential credential, Parameters parameters) throws AccountingException {
            if (!"alice".equals(credential.getLoginName()) || !"secret".equals(credential.getPassword())) {
                throw new InvalidCredentialException("bad user or password");
            }
            if (parameters.get("dept") != null) {
                attribute.put("dept", parameters.get("dept"));
            }
        }

        public void validate(String accountID) throws AccountingException {
            if (!"A-100".equals(accountID) && !"A-200".equals(accountID)) {
                throw new AccountingException("no account " + accountID);
            }
        }

        public String[] getAccountIDList() {
            return new String[] {"A-100", "A-200"};
        }

        public CurrentImpressionCollection getCurrentImpressions() {
            CurrentImpressionCollection c = new CurrentImpressionCollection();
            c.setCurrentImpression(Feature.COPY_MONOCHROME, 12);
            return c;
        }

        public UpperLimitCollection getUpperLimits() {
            UpperLimitCollection c = new UpperLimitCollection();
            c.setUpperLimit(Feature.COPY_MONOCHROME, 500);
            return c;
        }

        public AccountAttribute getAttribute() {
            return attribute;
        }

        public void terminate() {
            terminated = true;
        }
    }
}
