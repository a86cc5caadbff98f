/*
 * Plain holder of five strings set once by the constructor; it has no JSON conversion and no
 * checks, so null arguments are stored as null.
 */
package jp.pelvovo.furimaalert.model;

public class OtherLink {
    public String id;
    public String name;
    public String title;
    public String linkUrl;
    public String imgUrl;

    public OtherLink(String _id, String _name, String _title, String _linkUrl, String _imgUrl){
        id = _id;
        name = _name;
        title = _title;
        linkUrl = _linkUrl;
        imgUrl = _imgUrl;
    }
}
