/*
 * Serializable settings holder whose public boolean notice flags all start false, with a
 * default-account string that starts empty.
 */
package cn.privadex.weibo.entity;

import java.io.Serializable;

public class SetingVO implements Serializable{
	private static final long serialVersionUID = 2792114507937168665L;
	public boolean notice_music, notice_led, notice_move,notice_coment,notice_atme,notice_newblog,notice_privatemsg;
	public String defaulAccount = "";
}
