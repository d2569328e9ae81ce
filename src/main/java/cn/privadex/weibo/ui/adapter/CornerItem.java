/*
 * Row data: a title and an icon level, where 0 hides the icon.
 */
package cn.privadex.weibo.ui.adapter;

public class CornerItem {

    public String topic;

    public int levl;

    public CornerItem(String topicName, int levl) {
        topic = topicName;
        this.levl = levl;
    }

}
