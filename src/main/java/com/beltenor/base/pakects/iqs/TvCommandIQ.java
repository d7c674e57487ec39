/*
 * Holds a TV control command as six string fields and renders it as an IQ payload. The no-argument
 * constructor fixes the child element to query and the namespace to the av/control one, while the
 * two-argument constructor passes any element and namespace straight to TopBaseIQ. Callers fill
 * the fields through the setters and then call payloadToXML. It writes one self-closing command
 * element whose five attributes are entity-escaped, followed by the password handed to
 * addSingleItem.
 */
package com.beltenor.base.pakects.iqs;

import com.beltenor.base.pakects.TopBaseIQ;

/**
 * 控制IQ包
 *
 */
public class TvCommandIQ extends TopBaseIQ
{
	private String cmdClass;
	private String cmdType;
	private String cmdParam;
	private String cmdCtrl;
	private String cmdValue;
	private String pwd;

	public TvCommandIQ() {
		super("query", "http://www.igrs.org/av/control");
	}

	public TvCommandIQ(String childElementName, String namespace) {
		super(childElementName, namespace);
	}

	/**
	 * 获取密码
     */
	public String getPwd() {
		return pwd;
	}

	/**
	 * 设置密码
     */
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * 设置命令类型
	 * @param cmdClass    命令类型
	 */
	public void setCmdClass(String cmdClass) {
		this.cmdClass = cmdClass;
	}

	/**
	 * 获取命令类型
     */
	public String getCmdClass() {
		return cmdClass;
	}
	

	/**
	 * 设置命令操作类型
	 * @param cmdType			命令操作类型  如：Set
     */
	public void setCmdType(String cmdType) {
		this.cmdType = cmdType;
	}

	/**
	 * 获取命令操作类型
     */
	public String getCmdType() {
		return cmdType;
	}
	
	/**
	 * 设置功能通道
	 * @param cmdParam			功能通道  如：USME
     */
	public void setCmdParam(String cmdParam) {
		this.cmdParam = cmdParam;
	}

	/**
	 * 获取功能通道
     */
	public String getCmdParam() {
		return cmdParam;
	}
	
	/**
	 * 设置命令实现方式
	 * @param cmdCtrl			命令实现方式 如：LOCAL
     */
	public void setCmdCtrl(String cmdCtrl) {
		this.cmdCtrl = cmdCtrl;
	}

	/**
	 * 获取命令实现方式
     */
	public String getCmdCtrl() {
		return cmdCtrl;
	}
	
	/**
	 * 设置命令对应数据
	 * @param cmdValue			命令对应数据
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
	public String payloadToXML()
	{
		// For example, class AV, type Set, param USME, ctrl LOCAL and an empty value yield
		// <command  class="AV"  type="Set"  param="USME" ctrl="LOCAL" value=""/>, and the doubled
		// spaces are allowed between XML attributes.
		StringBuilder buf = new StringBuilder();
		buf.append("<command ");
		buf.append(" class=\"").append(escapeAttributeValue(cmdClass)).append("\" ");
		buf.append(" type=\"").append(escapeAttributeValue(cmdType)).append("\" ");
		buf.append(" param=\"").append(escapeAttributeValue(cmdParam)).append("\"");
		buf.append(" ctrl=\"").append(escapeAttributeValue(cmdCtrl)).append("\"");
		buf.append(" value=\"").append(escapeAttributeValue(cmdValue)).append("\"");
		buf.append("/>");
		// Null and empty passwords both become the empty string; any other password is passed on
		// unchanged and is not escaped here.
		addSingleItem(buf, "pwd", pwd == null ? "" : (pwd.equalsIgnoreCase("") ? "" : pwd));
		return buf.toString();
	}

	/**
	 * Replaces &, <, >, " and ' with entities. For example, x<y becomes x&lt;y, so the attribute
	 * stays well formed.
	 */
	private static String escapeAttributeValue(String s) {
		// Null input yields null rather than an empty string.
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
