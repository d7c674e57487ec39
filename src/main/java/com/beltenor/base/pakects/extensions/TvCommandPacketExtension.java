package com.beltenor.base.pakects.extensions;

import com.beltenor.base.pakects.TopCommonPacketExtension;

/**
 * 控制投屏命令扩展包
 */
public class TvCommandPacketExtension extends TopCommonPacketExtension {
    private String cmdClass;
    private String cmdType;
    private String cmdParam;
    private String cmdCtrl;
    private String cmdValue;
    private String pwd;

    public TvCommandPacketExtension() {
        super("query", "http://www.igrs.org/av/control");
    }

    public TvCommandPacketExtension(String cmdClass, String cmdType, String cmdParam, String cmdCtrl, String cmdValue) {
        super("query", "http://www.igrs.org/av/control");
        this.cmdClass = cmdClass;
        this.cmdType = cmdType;
        this.cmdParam = cmdParam;
        this.cmdCtrl = cmdCtrl;
        this.cmdValue = cmdValue;
    }

    /**
     * 获取密码
     */
    public String getPwd() {
        return pwd;
    }

    /**
     * 密码
     */
    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /**
     * 命令类型：设置 cmdClass类型
     *
     * @param cmdClass command命令类. 如：AV
     */
    public void setCmdClass(String cmdClass) {
        this.cmdClass = cmdClass;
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
     * 设置命令操作类型
     *
     * @param cmdType 命令操作类型 如：Set
     */
    public void setCmdType(String cmdType) {
        this.cmdType = cmdType;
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
     * 设置功能通道
     *
     * @param cmdParam 功能通道 如 USME
     */
    public void setCmdParam(String cmdParam) {
        this.cmdParam = cmdParam;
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
     * 设置命令实现方式
     *
     * @param cmdCtrl 命令实现方式 如：LOCAL REMOT
     */
    public void setCmdCtrl(String cmdCtrl) {
        this.cmdCtrl = cmdCtrl;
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
     * 设置命令对应数据
     *
     * @param cmdValue 可为空，为指定音视频文件播放信息
     */
    public void setCmdValue(String cmdValue) {
        this.cmdValue = cmdValue;
    }

    /**
     * 获取命令对应数据
     */
    public String getCmdValue() {
        return cmdValue;
    }

    @Override
    public String payloadToXML() {
        StringBuilder buf = new StringBuilder();
        // The trailing space plus the leading space of the next attribute gives two spaces between
        // attributes. XML parsers accept this.
        buf.append("<command ");
        // A null field reaches append as null, and StringBuilder writes the literal text "null",
        // so class="null" is sent rather than an empty attribute.
        buf.append(" class=\"").append(escapeAttributeValue(cmdClass)).append("\" ");
        buf.append(" type=\"").append(escapeAttributeValue(cmdType)).append("\" ");
        buf.append(" param=\"").append(escapeAttributeValue(cmdParam)).append("\"");
        buf.append(" ctrl=\"").append(escapeAttributeValue(cmdCtrl)).append("\"");
        buf.append(" value=\"").append(escapeAttributeValue(cmdValue)).append("\"");
        buf.append("/>");
        // Null and empty pwd both become "", so the pwd item is always emitted. The
        // equalsIgnoreCase("") branch returns the same "" either way.
        addSingleItem(
                buf,
                "pwd",
                pwd == null ? "" : (pwd.equalsIgnoreCase("") ? "" : pwd));
        return buf.toString();
    }

    /**
     * Escapes the five XML special characters so a value cannot close the quoted attribute or open
     * markup. For example, a"b&c becomes a&quot;b&amp;c.
     */
    private static String escapeAttributeValue(String s) {
        if (s == null) {
            // The null is passed through rather than turned into "", and the caller's append then
            // writes "null".
            return null;
        }
        // Capacity is only a starting size. Escaping can lengthen the output up to six times, as
        // in ' becoming &apos;.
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
