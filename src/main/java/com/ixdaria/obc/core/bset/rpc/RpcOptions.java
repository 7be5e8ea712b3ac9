package com.ixdaria.obc.core.bset.rpc;

/**
 * Options of one request to the backup server: the log level and message to report with it, the
 * task type ("upd", "cpy", "mov", "del" ...) and whether the request waits for its reply.
 */
public class RpcOptions
{
	private final String level;
	private final String message;
	private final String taskType;
	private final boolean synchronous;

	public RpcOptions(String level, String message, String taskType, boolean synchronous)
	{
		this.level = level;
		this.message = message;
		this.taskType = taskType;
		this.synchronous = synchronous;
	}
}
