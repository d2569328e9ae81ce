/*
 * User record holding an id, a username, an email and a list of WbtoPath entries.
 */
package cn.privadex.weibo.entity;

import java.util.List;

public class WbtoUserInfo {
	private long id;
	private String username, email;
	private List<WbtoPath> paths;
}
