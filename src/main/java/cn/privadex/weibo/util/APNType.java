package cn.privadex.weibo.util;

/**
 * The kind of connection APN.getApnType finds, with the proxy a WAP connection goes through.
 */
public class APNType {
	private String type;
	/**
	 * False until setWap; proxy stays null and port 0 until they are set, as for a connection that
	 * is not WAP.
	 */
	private boolean wap = false;
	private String proxy;
	private int port;

	public APNType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public boolean isWap() {
		return wap;
	}

	public void setWap(boolean wap) {
		this.wap = wap;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
