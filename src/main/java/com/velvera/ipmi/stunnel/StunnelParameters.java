/*
 * Carries the settings for one stunnel session. These are the BMC address, aligned lists of remote
 * ports and command labels, and a CA mode, all supplied through the nested Builder, plus local
 * stunnel folder, IP and port values that are filled in later through setters. The private
 * constructor copies only BMCIP, command, portList, commandList and CAMode from the Builder. The
 * Builder's stunnelFolder, stunnelIP and sturnnlPort therefore never reach the built object.
 */
package com.velvera.ipmi.stunnel;

import java.util.ArrayList;
import java.util.List;

public class StunnelParameters {
	private String BMCIP;
	private List<String> portList;
	private List<String> commandList;
	/**
	 * This default is replaced by the Builder's command field on construction, and
	 * Builder.command(String) appends to commandList without setting that field, so built objects
	 * hold null here.
	 */
	private String command = "unKnow";
	private int CAMode = 1;
	private String stunnelFolder = "";
	private String stunnelIP = "127.0.0.1";
	private String sturnnlPort;
	private List<Integer> sturnnlPortList = new ArrayList<Integer>();

	/**
	 * The lists are assigned by reference, so the object shares them with the Builder and with
	 * whatever list the caller handed to it. If that was an Arrays.asList result, adding to
	 * getportList() throws UnsupportedOperationException.
	 */
	private StunnelParameters(Builder builder) {
		BMCIP = builder.BMCIP;
		command = builder.command;
		portList = builder.portList;
		commandList = builder.commandList;
		CAMode = builder.CAMode;
	}

	public String getStunnelIP() {
		return stunnelIP;
	}

	public void setStunnelIP(String stunnelIP) {
		this.stunnelIP = stunnelIP;
	}

	public String getSturnnlPort() {
		return sturnnlPort;
	}

	/**
	 * The string is stored before parsing, so a non-numeric value sets sturnnlPort and then throws
	 * NumberFormatException without adding to the list. Each valid call appends, so repeated calls
	 * accumulate ports.
	 */
	public void setSturnnlPort(String sturnnlPort) {
		this.sturnnlPort = sturnnlPort;
		sturnnlPortList.add(Integer.parseInt(sturnnlPort));
	}

	public String getStunnelFolder() {
		return stunnelFolder;
	}

	public void setStunnelFolder(String stunnelFolder) {
		this.stunnelFolder = stunnelFolder;
	}

	public int getCAMode() {
		return CAMode;
	}

	public void setCAMode(int CAMode) {
		this.CAMode = CAMode;
	}

	public String getBMCIP() {
		return BMCIP;
	}

	public List<String> getportList() {
		return portList;
	}

	public List<Integer> getSturnnlPortList() {
		return sturnnlPortList;
	}

	/**
	 * Appends to the port list without changing sturnnlPort, so the two can diverge.
	 */
	public void setPortToSturnnlList(int sturnnlPort) {
		this.sturnnlPortList.add(sturnnlPort);
	}

	public List<String> getCommandList() {
		return commandList;
	}

	public static class Builder {
		private String BMCIP;
		@SuppressWarnings("unused")
		private String BMCPort;
		private List<String> portList = new ArrayList<String>();
		private List<String> commandList = new ArrayList<String>();
		private String stunnelFolder = "";
		private String stunnelIP;
		private int sturnnlPort;
		private int CAMode;
		private String command;

		public Builder(String BMCIP, String BMCPort) {
			this.BMCIP = BMCIP;
			// This constructor starts with a one-element port list, which command(String) pairs
			// with its label at index 0.
			this.portList.add(BMCPort);
		}

		public Builder(String BMCIP, List<String> portList) {
			this.BMCIP = BMCIP;
			this.portList = portList;
		}

		public Builder command(String command) {
			this.commandList.add(command);
			return this;
		}
		
		/**
		 * Replaces rather than extends the command list, so any earlier command(String) calls are
		 * discarded, and later ones append to the list passed in here.
		 */
		public Builder commands(List<String> commandlist) {
			this.commandList = commandlist;
			return this;
		}

		public Builder stunnelFolder(String stunnelFolder) {
			this.stunnelFolder = stunnelFolder;
			return this;
		}

		public Builder stunnelIP(String stunnelIP) {
			this.stunnelIP = stunnelIP;
			return this;
		}

		public Builder sturnnlPort(int sturnnlPort) {
			this.sturnnlPort = sturnnlPort;
			return this;
		}

		public Builder CAMode(int CAMode) {
			this.CAMode = CAMode;
			return this;
		}

		public StunnelParameters build() {
			return new StunnelParameters(this);
		}
	}

	@Override
	public String toString() {
		return "StunnelParameters [BMCIP=" + BMCIP + ", portList=" + portList + ", commandList=" + commandList
				+ ", command=" + command + ", CAMode=" + CAMode + ", stunnelFolder=" + stunnelFolder + ", stunnelIP="
				+ stunnelIP + ", sturnnlPort=" + sturnnlPort + ", sturnnlPortList=" + sturnnlPortList + "]";
	}

}
