/*
 * Registers with a Smack ProviderManager the parsers that turn incoming ping and IGRS query IQs,
 * and IGRS extensions, into packet objects. The parsers share a few private pull helpers. readFlat
 * maps child names to their text, parseCommand reads a command element's attributes and a pwd
 * text, and readText collects direct text. IQImplProvider.readInnerXML keeps content as an XML
 * string. Each helper records its start depth and stops at the END_TAG reported at that depth,
 * leaving the parser on the element's own end tag when a provider returns.
 */
package com.beltenor.base.providers;

import com.beltenor.base.android.packet.PingIQ;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.android.util.ResourceInfo;
import com.beltenor.base.lan.packet.ResourceReplyExt;
import com.beltenor.base.lan.packet.ResourceRequestExt;
import com.beltenor.base.pakects.TopCommonPacketExtension;
import com.beltenor.base.pakects.extensions.RequestTVInfoExt;
import com.beltenor.base.pakects.extensions.ResourceMultiMediaPacketExtension;
import com.beltenor.base.pakects.extensions.TvCommandPacketExtension;
import com.beltenor.base.pakects.iqs.ResourceMutltiMediaIQ;
import com.beltenor.base.pakects.iqs.TvCommandIQ;
import com.beltenor.base.protocol.IQImplProvider;
import com.beltenor.base.protocol.MXAIdentExtension;
import com.beltenor.base.services.provider.processPacket.MultilMediaIQ;
import com.beltenor.base.util.IgrsTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Registers the parsers of the IGRS IQs and extensions. Each parser starts on its element's
 * START_TAG and returns on its END_TAG.
 */
public class IgrsProviderManager {

	/**
	 * Namespaces whose query extensions are kept as raw inner XML by RawExtensionProvider instead
	 * of being parsed into typed fields.
	 */
	private static final String[] RAW_NAMESPACES = {
			IgrsTag.EPG_CHANNEL_REQUEST, IgrsTag.EPG_CHANNEL_RESPONSE,
			IgrsTag.EPG_TV_LIST_REQUEST, IgrsTag.EPG_TV_LIST_RESPONSE,
			IgrsTag.EPG_PLAY_REQUEST, IgrsTag.EPG_PALY_RESPONSE,
			IgrsTag.TLS_URL_REQUEST, IgrsTag.TLS_URL_RESPONSE };

	public void configureProviderManager(ProviderManager pm) {
		// IQs
		pm.addIQProvider("ping", "urn:xmpp:ping", new IQProvider() {
			public IQ parseIQ(XmlPullParser parser) throws Exception {
				// The ping child has no content to keep, but it must still be consumed up to its
				// END_TAG.
				skipElement(parser);
				return new PingIQ();
			}
		});
		pm.addIQProvider(IgrsTag.QUERY, IgrsTag.SEND_VEDIO_REROUCE, new IQProvider() {
			public IQ parseIQ(XmlPullParser parser) throws Exception {
				return new ResourceMutltiMediaIQ(IQImplProvider.readInnerXML(parser));
			}
		});
		pm.addIQProvider(IgrsTag.QUERY, IgrsTag.PUSH_MULTI_MEDIA, new IQProvider() {
			public IQ parseIQ(XmlPullParser parser) throws Exception {
				return new MultilMediaIQ(IQImplProvider.readInnerXML(parser));
			}
		});
		pm.addIQProvider(IgrsTag.QUERY, IgrsTag.SEND_COMMAND_CONTROL, new IQProvider() {
			public IQ parseIQ(XmlPullParser parser) throws Exception {
				TvCommandIQ iq = new TvCommandIQ();
				// Absent attributes or a missing pwd leave null in the map, so the matching
				// setters receive null.
				Map<String, String> cmd = parseCommand(parser);
				iq.setCmdClass(cmd.get("class"));
				iq.setCmdType(cmd.get("type"));
				iq.setCmdParam(cmd.get("param"));
				iq.setCmdCtrl(cmd.get("ctrl"));
				iq.setCmdValue(cmd.get("value"));
				iq.setPwd(cmd.get(IgrsTag.pwd));
				return iq;
			}
		});

		// extensions
		pm.addExtensionProvider("x", "mxa:ident", new PacketExtensionProvider() {
			public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
				Map<String, String> items = readFlat(parser);
				return new MXAIdentExtension(items.get("namespace"), items.get("token"));
			}
		});
		pm.addExtensionProvider(IgrsTag.QUERY, IgrsTag.SEND_VEDIO_REROUCE, new PacketExtensionProvider() {
			public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
				Map<String, String> items = readFlat(parser);
				ResourceMultiMediaPacketExtension ext = new ResourceMultiMediaPacketExtension();
				// Each setter takes the text of the child element of that name, or null when the
				// child is absent. The playWay child feeds setPlayNow.
				ext.setCid(items.get(IgrsTag.cid));
				ext.setGid(items.get(IgrsTag.gid));
				ext.setImgurl(items.get(IgrsTag.imgurl));
				ext.setOffset(items.get(IgrsTag.OFFSET));
				ext.setTitle(items.get(IgrsTag.title));
				ext.setType(items.get(IgrsTag.type));
				ext.setFilesize(items.get(IgrsTag.filesize));
				ext.setPlayNow(items.get(IgrsTag.playWay));
				return ext;
			}
		});
		pm.addExtensionProvider(IgrsTag.QUERY, IgrsTag.SEND_COMMAND_CONTROL, new PacketExtensionProvider() {
			public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
				Map<String, String> cmd = parseCommand(parser);
				TvCommandPacketExtension ext = new TvCommandPacketExtension(cmd.get("class"), cmd.get("type"),
						cmd.get("param"), cmd.get("ctrl"), cmd.get("value"));
				ext.setPwd(cmd.get(IgrsTag.pwd));
				return ext;
			}
		});
		pm.addExtensionProvider(IgrsTag.QUERY, IgrsTag.RESOURCE_REQUEST, new PacketExtensionProvider() {
			public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
				Map<String, String> items = readFlat(parser);
				ResourceRequestExt ext = new ResourceRequestExt();
				// Paging values that are missing or not numbers become 0 through parseInt's
				// default.
				ext.setStartIndex(parseInt(items.get("startIndex"), 0));
				ext.setPageSize(parseInt(items.get(IgrsTag.pageSize), 0));
				ext.setType(items.get(IgrsTag.type));
				ext.setFilter(items.get("filter"));
				ext.setSqlSelect(items.get("sqlSelect"));
				return ext;
			}
		});
		pm.addExtensionProvider(IgrsTag.QUERY, IgrsTag.RESOURCE_REPLY, new PacketExtensionProvider() {
			public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
				List<ResourceInfo> list = new ArrayList<ResourceInfo>();
				// Only direct resource children become ResourceInfo entries. Other children are
				// skipped whole, so their nested elements are never mistaken for resources.
				int depth = parser.getDepth();
				while (true) {
					int event = parser.next();
					if (event == XmlPullParser.START_TAG) {
						if (IgrsTag.resource.equals(parser.getName())) {
							list.add(toResourceInfo(readFlat(parser)));
						} else {
							skipElement(parser);
						}
					} else if ((event == XmlPullParser.END_TAG && parser.getDepth() <= depth)
							|| event == XmlPullParser.END_DOCUMENT) {
						break;
					}
				}
				ResourceReplyExt ext = new ResourceReplyExt();
				ext.addResourceAllInfo(list);
				return ext;
			}
		});
		pm.addExtensionProvider(IgrsTag.QUERY, IgrsTag.GET_TV_INFO, new PacketExtensionProvider() {
			public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
				Map<String, String> items = readFlat(parser);
				RequestTVInfoExt ext = new RequestTVInfoExt();
				String request = items.get(IgrsTag.requestOrRepsonse);
				// When the requestOrRepsonse child is absent, the request flag keeps the
				// extension's default. When it is present, only a trimmed, case-insensitive "true"
				// sets it: " TRUE" gives true and "yes" gives false.
				if (request != null) {
					ext.setRequest("true".equalsIgnoreCase(request.trim()));
				}
				ext.setUserId(items.get(IgrsTag.userid));
				ext.setFileType(items.get(IgrsTag.type));
				return ext;
			}
		});
		// Each raw namespace gets its own provider instance, so the built extension reports the
		// namespace it was registered under.
		for (String namespace : RAW_NAMESPACES) {
			pm.addExtensionProvider(IgrsTag.QUERY, namespace, new RawExtensionProvider(namespace));
		}
	}

	/**
	 * Extension that keeps the received inner XML as it is.
	 */
	private static class RawExtension extends TopCommonPacketExtension {

		/**
		 * Written back unchanged by payloadToXML. It holds text already escaped by readInnerXML.
		 */
		private final String payload;

		RawExtension(String element, String namespace, String payload) {
			super(element, namespace);
			this.payload = payload;
		}

		@Override
		public String payloadToXML() {
			return payload;
		}
	}

	private static class RawExtensionProvider implements PacketExtensionProvider {

		private final String namespace;

		RawExtensionProvider(String namespace) {
			this.namespace = namespace;
		}

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Read before readInnerXML advances the parser, while the parser still sits on the
			// START_TAG.
			String element = parser.getName();
			return new RawExtension(element, namespace, IQImplProvider.readInnerXML(parser));
		}
	}

	/**
	 * Reads &lt;command class type param ctrl value/&gt; attributes and the &lt;pwd&gt; text;
	 * stops on the END_TAG of the enclosing element.
	 */
	private static Map<String, String> parseCommand(XmlPullParser parser) throws Exception {
		Map<String, String> cmd = new HashMap<String, String>();
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				// Attributes are read with no namespace, and the command element's own children
				// are then skipped, so only its attributes count. A second command element
				// overwrites the values of the first.
				if ("command".equals(parser.getName())) {
					cmd.put("class", parser.getAttributeValue(null, "class"));
					cmd.put("type", parser.getAttributeValue(null, "type"));
					cmd.put("param", parser.getAttributeValue(null, "param"));
					cmd.put("ctrl", parser.getAttributeValue(null, "ctrl"));
					cmd.put("value", parser.getAttributeValue(null, "value"));
					skipElement(parser);
				} else if (IgrsTag.pwd.equals(parser.getName())) {
					cmd.put(IgrsTag.pwd, readText(parser));
				} else {
					// Any other child is consumed whole so that the depth check below still finds
					// the enclosing END_TAG.
					skipElement(parser);
				}
			} else if ((event == XmlPullParser.END_TAG && parser.getDepth() <= depth)
					|| event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return cmd;
	}

	/**
	 * Reads the text of each child element (name to text) up to the current element's END_TAG.
	 */
	private static Map<String, String> readFlat(XmlPullParser parser) throws Exception {
		Map<String, String> items = new HashMap<String, String>();
		// Child START_TAGs sit at depth+1 and go to readText, which consumes each child up to its
		// END_TAG. The END_TAG seen here at this depth is therefore the element's own.
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				// A repeated child name keeps the text of its last occurrence, and an empty child
				// maps to the empty string.
				items.put(name, readText(parser));
			} else if ((event == XmlPullParser.END_TAG && parser.getDepth() <= depth)
					|| event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return items;
	}

	/**
	 * Text content of the current element (nested elements skipped); ends on its END_TAG.
	 */
	private static String readText(XmlPullParser parser) throws Exception {
		StringBuilder text = new StringBuilder();
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			// Only text at the element's own depth counts: for <a>x<b>y</b>z</a> the result is
			// "xz".
			if (event == XmlPullParser.TEXT && parser.getDepth() == depth) {
				text.append(parser.getText());
			} else if ((event == XmlPullParser.END_TAG && parser.getDepth() <= depth)
					|| event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return text.toString();
	}

	/**
	 * Discards the current element and everything inside it by reading its text up to its END_TAG.
	 */
	private static void skipElement(XmlPullParser parser) throws Exception {
		readText(parser);
	}

	private static ResourceInfo toResourceInfo(Map<String, String> items) {
		String directory = items.get(IgrsTag.isdirectory);
		// Size defaults to 0 when missing or not a number. The directory flag is true only for a
		// trimmed, case-insensitive "true", and a missing isdirectory child counts as false.
		ResourceInfo info = new ResourceInfo(items.get(IgrsTag.name), items.get(IgrsTag.path),
				items.get(IgrsTag.url), parseLong(items.get(IgrsTag.size), 0L),
				"true".equalsIgnoreCase(directory == null ? "" : directory.trim()));
		// A missing or non-numeric type is passed on as -1.
		info.setType(IgrsType.FileType.getFileTypeByValue(parseInt(items.get(IgrsTag.type), -1)));
		info.setTitle(items.get(IgrsTag.title));
		return info;
	}

	private static int parseInt(String s, int def) {
		try {
			// A null s throws NullPointerException inside the try, so a missing value also yields
			// def. For example, " 42 " gives 42 and "4x" gives def.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static long parseLong(String s, long def) {
		try {
			// Same rule as parseInt, but with a long result, used for values such as resource
			// sizes.
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
