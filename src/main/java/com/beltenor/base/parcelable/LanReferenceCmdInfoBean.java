/*
 * Carries a LAN control command, its password and the routing fields inherited from
 * BaseNetWorkInfoBean, so that it can cross Android process boundaries as a Parcelable and be
 * rendered as XML. It reports the child element query in the av/playto namespace. writeToParcel
 * and readFromParcel share one fixed field order: to, the network type as an int, body, the five
 * command fields, then pwd. CREATOR rebuilds a bean by running readFromParcel on a fresh instance,
 * and payloadToXML builds the command element with each attribute escaped by the private helper.
 */
package com.beltenor.base.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;

/**
 * Lan在线控制 IQ包封装Bean
 *
 */
public class LanReferenceCmdInfoBean extends BaseNetWorkInfoBean {
    private static final long serialVersionUID = 6920184038112057088L;
    /**
     * Android finds this public static field by name when unparcelling. createFromParcel relies on
     * the no-argument constructor and leaves all field restoring to readFromParcel, so the parcel
     * layout lives in one place.
     */
    public static final Parcelable.Creator<LanReferenceCmdInfoBean> CREATOR = new Parcelable.Creator<LanReferenceCmdInfoBean>() {
        public LanReferenceCmdInfoBean createFromParcel(Parcel source) {
            LanReferenceCmdInfoBean bean = new LanReferenceCmdInfoBean();
            bean.readFromParcel(source);
            return bean;
        }

        public LanReferenceCmdInfoBean[] newArray(int size) {
            return new LanReferenceCmdInfoBean[size];
        }
    };
    private String pwd;             //密码

    /**
     * 获取密码
     * @return 密码串
     */
    public String getPwd() {
        return pwd;
    }

    /**
     * 设置密码
     *
     * @param pwd
     *            密码串
     */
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
        // Each null string is written as empty, so after a round trip these fields read back as
        // empty strings and never as null. Adding a field means adding it here and in
        // readFromParcel at the same position.
        dest.writeString(to == null ? "" : to);
        // The enum travels as its int value, and NetworkType.getNetWorkType maps it back on read.
        dest.writeInt(networkType.getTypeValue());
        dest.writeString(body == null ? "" : body);
        dest.writeString(cmdClass == null ? "" : cmdClass);
        dest.writeString(cmdType == null ? "" : cmdType);
        dest.writeString(cmdParam == null ? "" : cmdParam);
        dest.writeString(cmdCtrl == null ? "" : cmdCtrl);
        dest.writeString(cmdValue == null ? "" : cmdValue);
        dest.writeString(pwd != null ? pwd : "");
    }

    @Override
    public void readFromParcel(Parcel source) {
        // Reads must follow the write order exactly. Parcel keeps no field names, so a swapped
        // pair would put each value in the other field without any error.
        to = source.readString();
        networkType = NetworkType.getNetWorkType(source
                .readInt());
        body = source.readString();
        cmdClass = source.readString();
        cmdType = source.readString();
        cmdParam = source.readString();
        cmdCtrl = source.readString();
        cmdValue = source.readString();
        pwd = source.readString();
    }

    @Override
    public LanReferenceCmdInfoBean clone() throws CloneNotSupportedException {
        // The covariant return saves callers a cast; the copying itself is left to the superclass
        // clone.
        return (LanReferenceCmdInfoBean) super.clone();
    }

    //扩展生成xml
    @Override
    public String payloadToXML() {
        // Trace: cmdClass AV, cmdType Set, cmdParam USME, cmdCtrl REMOT and cmdValue a&b give
        // value="a&amp;b", with the ampersand escaped so that the payload stays well formed.
        StringBuilder buf = new StringBuilder();
        buf.append("<command ");
        buf.append(" class=\"").append(escapeAttributeValue(cmdClass)).append("\" ");
        buf.append(" type=\"").append(escapeAttributeValue(cmdType)).append("\" ");
        buf.append(" param=\"").append(escapeAttributeValue(cmdParam)).append("\"");
        buf.append(" ctrl=\"").append(escapeAttributeValue(cmdCtrl)).append("\"");
        buf.append(" value=\"").append(escapeAttributeValue(cmdValue)).append("\"");
        buf.append("/>");
        // A null password and an empty password both map to the empty string. Any other pwd is
        // passed as is, without the attribute escaping.
        addSingleItem(
                buf,
                "pwd",
                pwd == null ? "" : (pwd.equalsIgnoreCase("") ? "" : pwd));
        return buf.toString();
    }

    /**
     * Entity-escapes & < > " ' so values stay inside their quoted attributes. For example, 'a'
     * becomes &apos;a&apos;.
     */
    private static String escapeAttributeValue(String s) {
        // A null field gives back null instead of an empty string.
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
}
