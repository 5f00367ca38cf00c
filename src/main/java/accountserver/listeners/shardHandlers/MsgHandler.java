/*
 * Common base for shard message handlers: each subclass passes the AccountFrontEndMsg subclass it
 * handles to this constructor, and getHandledClass returns that same class.
 */
package accountserver.listeners.shardHandlers;

import accountShardCommons.AccountFrontEndMsg;

import org.jetbrains.annotations.NotNull;

import system.base.handlers.PureHandler;

public abstract class MsgHandler<T extends AccountFrontEndMsg> implements PureHandler<T> {
  @NotNull
  private final Class<T> handledClass;

  public MsgHandler( @NotNull Class<T> handledClass ) {
    this.handledClass = handledClass;
  }

  @NotNull
  public Class<T> getHandledClass() {
    return handledClass;
  }
}
