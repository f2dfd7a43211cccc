package telleRa;

/**
 * The LDAP runner of a scenario with maxRows 1: a search reads back one entry.
 */
public class LdapSingleRowScenarioRunner extends LdapScenarioRunner {

	@Override
	int rowLimit() {
		return 1;
	}
}
