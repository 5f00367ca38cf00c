// Stand-in for the maker's accountShardCommons library: base of the messages a front-end sends to the account server.
package accountShardCommons;

import ioBase.IdedCppSerializable;

public abstract class AccountFrontEndMsg implements AccountServerMsg, IdedCppSerializable {
}
