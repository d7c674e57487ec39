/*
 * Holds a control command, its password and the inherited to field, travels as an Android
 * Parcelable and renders the command as XML. It reports the child element query in the av/playto
 * namespace. Its parcel carries only seven strings: to, the five command fields and pwd. Unlike
 * LanReferenceCmdInfoBean in the same package, it writes no network type or body, and
 * readFromParcel sets only those seven fields. CREATOR builds an empty instance and fills it
 * through readFromParcel, and payloadToXML emits the escaped command element followed by pwd.
 */
package com.beltenor.base.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;

public class ReferenceCmdInfoBean extends BaseNetWorkInfoBean {

    /**
     * The password is kept out of the command attributes; payloadToXML hands it to addSingleItem
     * separately.
     */
    private String pwd;

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    private String cmdClass;		//命令类
    private String cmdType;			//命令类别类型
    private String cmdParam;		//功能通道
    private String cmdCtrl;			//命令实现方式
    private String cmdValue;		//命令对应数据

    /**
     * 命令类型：设置 cmdClass类型
     *
     * @param cmdClass         command命令类. 如：AV
     */
    public void setCmdClass(String cmdClass) {
        this.cmdClass = cmdClass;
    }

    /**
     * 设置命令操作类型
     *
     * @param cmdType 命令操作类型 如：Set
     */
    public void setCmdType(String cmdType) {
        this.cmdType = cmdType;
    }

    /**
     * 设置功能通道
     *
     * @param cmdParam 功能通道 如 USME
     */
    public void setCmdParam(String cmdParam) {
        this.cmdParam = cmdParam;
    }

    /**
     * 设置命令实现方式
     *
     * @param cmdCtrl 命令实现方式 如：LOCAL REMOT
     */
    public void setCmdCtrl(String cmdCtrl) {
        this.cmdCtrl = cmdCtrl;
    }

    /**
     * 设置命令对应数据
     *
     * @param cmdValue 可为空，为指定音视频文件播放信息
     */
    public void setCmdValue(String cmdValue) {
        this.cmdValue = cmdValue;
    }


    /**
     * 命令类别类型
     *
     * @return command命令类
     */
    public String getCmdClass() {
        return cmdClass;
    }

    /**
     * 获取命令操作类型
     *
     * @return 命令操作类型
     */
    public String getCmdType() {
        return cmdType;
    }

    /**
     * 功能通道
     *
     * @return 功能通道
     */
    public String getCmdParam() {
        return cmdParam;
    }

    /**
     * 获取命令实现方式
     *
     * @return 命令实现方式
     */
    public String getCmdCtrl() {
        return cmdCtrl;
    }

    /**
     * 获取命令对应数据
     */
    public String getCmdValue() {
        return cmdValue;
    }

    @Override
    public String getChildElement() {
        return "query";
    }

    @Override
    public String getNamespace() {
        return "http://www.igrs.org/av/playto";
    }

    @Override
    public void fromXML(XmlPullParser parser) throws Exception {
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Seven strings are written in a fixed order, and each null becomes an empty string.
        // readFromParcel must read them back in the same order and number, so after a round trip
        // no field is null.
        dest.writeString(to == null ? "" : to);
        dest.writeString(cmdClass == null ? "" : cmdClass);
        dest.writeString(cmdType == null ? "" : cmdType);
        dest.writeString(cmdParam == null ? "" : cmdParam);
        dest.writeString(cmdCtrl == null ? "" : cmdCtrl);
        dest.writeString(cmdValue == null ? "" : cmdValue);
        dest.writeString(pwd != null ? pwd : "");
    }

    @Override
    public void readFromParcel(Parcel source) {
        // Mirrors writeToParcel one to one. A read out of order would shift every later value into
        // the wrong field.
        to = source.readString();
        cmdClass = source.readString();
        cmdType = source.readString();
        cmdParam = source.readString();
        cmdCtrl = source.readString();
        cmdValue = source.readString();
        pwd = source.readString();
    }


    @Override
    public ReferenceCmdInfoBean clone() throws CloneNotSupportedException {
        // The covariant return saves callers a cast; the copy comes from the superclass clone.
        return (ReferenceCmdInfoBean) super.clone();
    }

    //扩展生成xml
    @Override
    public String payloadToXML() {
        // For example, type Set, ctrl LOCAL and an empty cmdValue render as ... type="Set"
        // param=... ctrl="LOCAL" value=""/>. The attributes always appear in the order class,
        // type, param, ctrl, value.
        StringBuilder buf = new StringBuilder();
        buf.append("<command ");
        buf.append(" class=\"").append(escapeAttributeValue(cmdClass)).append("\" ");
        buf.append(" type=\"").append(escapeAttributeValue(cmdType)).append("\" ");
        buf.append(" param=\"").append(escapeAttributeValue(cmdParam)).append("\"");
        buf.append(" ctrl=\"").append(escapeAttributeValue(cmdCtrl)).append("\"");
        buf.append(" value=\"").append(escapeAttributeValue(cmdValue)).append("\"");
        buf.append("/>");
        // Null and empty passwords both become the empty string; other values go on unescaped.
        addSingleItem(
                buf,
                "pwd",
                pwd == null ? "" : (pwd.equalsIgnoreCase("") ? "" : pwd));
        return buf.toString();
    }

    /**
     * Replaces the five XML-reserved characters with entities. For example, "&" becomes "&amp;",
     * keeping the quoted attribute intact.
     */
    private static String escapeAttributeValue(String s) {
        // Null input returns null, not an empty string.
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Although it is declared last, this static field is initialized when the class loads. Android
     * looks it up by name to unparcel beans of this type.
     */
    public static final Parcelable.Creator<ReferenceCmdInfoBean> CREATOR = new Parcelable.Creator<ReferenceCmdInfoBean>() {
        @Override
        public ReferenceCmdInfoBean createFromParcel(Parcel source) {
            ReferenceCmdInfoBean bean = new ReferenceCmdInfoBean();
            bean.readFromParcel(source);
            return bean;
        }

        @Override
        public ReferenceCmdInfoBean[] newArray(int size) {
            // Returns an array of nulls for Parcel to fill when reading typed arrays.
            return new ReferenceCmdInfoBean[size];
        }
    };
}
