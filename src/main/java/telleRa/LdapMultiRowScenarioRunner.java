package telleRa;

/**
 * The LDAP runner of a scenario with maxRows above 1: a search reads back up to maxRows entries.
 */
public class LdapMultiRowScenarioRunner extends LdapScenarioRunner {

	@Override
	int rowLimit() {
		return this.scenario.maxRows;
	}
}
