/*
 * Builds an AccountServerFactory from a database config file path by assembling an in-memory XML
 * configuration that names the JDBC factory class and the path.
 */
package accountserver.helper;

import accountserver.accountdb.AccountServerFactory;

import dbcommons.jdbc.exception.DatabaseConfigurationException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.XMLConfiguration;
import org.jetbrains.annotations.NotNull;

public class AccountHelper {
  public static @NotNull AccountServerFactory createAccountFactory(
      @NotNull final String configPath) throws DatabaseConfigurationException {
    final Configuration config = new XMLConfiguration();
    // The factory implementation is fixed to the JDBC one; only the config path comes from the
    // caller.
    config.setProperty(
        "db[@factory]", "accountserver.accountdb.jdbcimpl.AccountServerFactoryJDBCImpl");
    config.setProperty("db[@config]", configPath);
    final AccountServerFactory factory = AccountServerFactory.createInstance(config);
    // A null from createInstance becomes a checked exception, so callers always receive a non-null
    // factory.
    if (factory == null) {
      throw new DatabaseConfigurationException("Can't create factory.");
    }
    return factory;
  }
}
