/*
 * Defines the JSON envelope sent both ways over the websocket. A request carries a random id,
 * client id, command name and args. A reply built by createRetCommandMessage keeps the request's
 * id, client id and command name and has type response. Gson maps fields by name in both
 * directions, so the field names are the wire keys.
 */
package com.melvilio.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.UUID;

public class CommandMessage {
	
	/**
	 * Receivers compare commandName against these values to choose a handler.
	 */
	public static String CMD_LOGIN = "login";
	public static String CMD_SEND_MSG = "sendmsg";
	public static String CMD_HEART_BEAT = "heartbeat";
	public static String CMD_KICK_OUT = "kickout";
	
	public static String TYPE_REQUEST = "request";
	public static String TYPE_RESPONSE = "response";
    String id;
    String clientId;
    String commandName;
    String args;
    String type;//to distiguish different orders
    boolean success;
    String returnValue;
    String serviceName;
    String actionName;
    
    public CommandMessage(String clientId, String commandName, String args, String type, boolean success) {
    	// Each new request gets a fresh random UUID. Receivers use this id to spot a message
    	// delivered twice in a row.
    	this.id = UUID.randomUUID().toString();
    	this.clientId = clientId;
        this.commandName = commandName; 
        this.args = args;
        this.type = type;
        this.success = success;
        this.returnValue = "";
        this.serviceName = "";
        this.actionName = "";
    }
    
    public String toJson() {
    	Gson gson = new GsonBuilder().create();
		return gson.toJson(this);    
    }
    
    public static CommandMessage fromJson(String json) {
    	Gson gson = new GsonBuilder().create();
		return gson.fromJson(json, CommandMessage.class);  
    }
    
    /**
     * Used only by createRetCommandMessage; every field stays null or false until it is assigned
     * there.
     */
    private CommandMessage() { 
    }
    
    public static CommandMessage createRetCommandMessage(CommandMessage cmd) {
    	CommandMessage retCmd = new CommandMessage();
		retCmd.id = cmd.id;
		retCmd.clientId = cmd.clientId;
		retCmd.commandName = cmd.commandName;
		// Reply args are always an empty JSON array text, and success is reported true whatever
		// the request contained.
		retCmd.args = "[]";
		retCmd.type = CommandMessage.TYPE_RESPONSE;
		retCmd.success = true;
		retCmd.returnValue = "";
		retCmd.serviceName = "";
		retCmd.actionName = "";
		return retCmd;
    }
}
