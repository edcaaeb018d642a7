package unnamed;
import java.io.IOException;
import java.util.Vector;

public final class PageTagParser extends BaseManager {

	// event codes returned by PayloadReader.nextEvent()
	private static final int END_DOCUMENT = 1;
	private static final int START_TAG = 2;
	private static final int END_TAG = 3;

	private static final int TAG_LABEL = 2054;

	private static final int TAG_READONLY = 2059;

	private static final int TAG_LINE_STYLE = 2063;
	private static final int TAG_CATEGORY = 2067;
	private static final int TAG_SITE_ID = 2076;
	private static final int TAG_OSNID = 2086;
	private static final int TAG_TVAL = 2093;
	private static final int TAG_NTYPE = 2094;
	private static final int TAG_KEY = 2096;
	private static final int TAG_KSRC = 2097;
	private static final int TAG_KTYPE = 2098;
	private static final int TAG_ONLY = 2107;
	private static final int TAG_PID = 2108;
	private static final int TAG_PHONE = 2116;
	private static final int TAG_MODE = 2117;
	private static final int TAG_BOLD = 2118;

	private static GridCell[] defaultCells;

	private Object[] readSearchPayload(PayloadReader reader) throws IOException {
		String query = reader.readStringRef(TAG_PHONE);
		String category = reader.readStringRef(TAG_TVAL);
		Vector entries = new Vector(30, 10);
		Vector flags = new Vector(10, 10);
		for (;;) {
			final int event;
			if ((event = reader.nextEvent()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				if ((tag = reader.getTagId()) == 10535 || tag == 10537) {
					continue;
				}
				if (tag == 10536) {
					final Object[] flagSet;
					if ((flagSet = readOptionFlags(reader)) != null) {
						flags.addElement(flagSet);
					}
				} else if (tag == 10538) {
					if (entries.size() > 30) {
						reader.skipElement();
						continue;
					}
					final Object[] section;
					if ((section = readSection(reader)) != null) {
						entries.addElement(section);
					}
				} else {
					reader.skipElement();
				}
			} else if (event == END_TAG && reader.getTagId() == 10534) {
				final Object[] flagArr = new Object[flags.size()];
				flags.copyInto(flagArr);
				final Object[] entryArr = new Object[entries.size()];
				entries.copyInto(entryArr);
				final Object[] result = new Object[7];
				result[0] = new Integer(27);
				result[3] = query;
				result[6] = category;
				result[4] = flagArr;
				result[5] = entryArr;
				return result;
			}
		}
	}

	private static Object[] readOptionFlags(final PayloadReader reader) throws IOException {
		int flagA = reader.readIntAttr(TAG_CATEGORY);
		final int flagB = reader.readIntAttr(TAG_BOLD);
		final int flagC = reader.readIntAttr(TAG_MODE);
		final int flagD = reader.readIntAttr(2114);
		String text = null;
		int event, tag;
		if (flagA == -1) {
			flagA = 2061;
		}
		for (;;) {
			if ((event = reader.nextEvent()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			if (event == START_TAG) {
				if ((tag = reader.getTagId()) == 10282) {
					text = reader.readText();
				} else {
					reader.skipElement();
				}
			} else if (event == END_TAG && reader.getTagId() == 10536) {
				final Object[] opts = new Object[5];
				opts[0] = text;
				opts[2] = new Integer(flagA);
				opts[1] = (flagD == TAG_READONLY) ? Boolean.TRUE : null;
				opts[4] = (flagC == TAG_READONLY) ? Boolean.TRUE : null;
				opts[3] = (flagB == TAG_READONLY) ? Boolean.TRUE : null;
				return opts;
			}
		}
	}

	private Object[] readSection(final PayloadReader reader) throws IOException {
		final int flag = reader.readIntAttr(TAG_BOLD);
		Object[] first = null, second = null;
		final Vector items = new Vector(10, 10);
		for (;;) {
			final int event;
			if ((event = reader.nextEvent()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				if ((tag = reader.getTagId()) == 10282) {
					final int flag1 = reader.readIntAttr(TAG_BOLD);
					final String text = reader.readText();
					if (text != null) {
						final Object[] pair = new Object[3];
						pair[1] = text;
						pair[2] = (flag1 == TAG_READONLY) ? Boolean.TRUE : null;
						first = pair;
					}
				} else if (tag == 10277) {
					second = readLinkTarget(reader, null);
				} else if (tag == 10508) {
					second = readLabelledItem(reader);
				} else if (tag == 10262) {
					int flag1 = reader.readIntAttr(TAG_BOLD);
					String text = reader.readText();
					if (text != null) {
						Object[] pair = new Object[3];
						pair[1] = text;
						pair[2] = (flag1 == TAG_READONLY) ? Boolean.TRUE : null;
						items.addElement(pair);
					}
				} else {
					reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagId() == 10538) {
					Object[] itemArr = new Object[items.size()];
					items.copyInto(itemArr);
					final Object section[] = new Object[4];
					section[0] = first;
					section[1] = itemArr;
					section[2] = second;
					section[3] = (flag == TAG_READONLY) ? Boolean.TRUE : null;
					return section;
				}
			}
		}
	}

	private Object[] parseNestedBlock(final PayloadReader reader, final Object[] repeatedGroupMarker) throws IOException {
		String title = reader.readStringRef(2049);
		String kind = reader.readStringRef(2048);
		String code = reader.readStringRef(TAG_SITE_ID);
		Vector items = new Vector(10, 10);
		parseElements(reader, items, null, repeatedGroupMarker);
		items.trimToSize();
		if (!CommonUtils.isEmptyVector(items)) {
			final Object[] node = new Object[6];
			node[0] = new Integer(11);
			node[1] = title;
			node[3] = kind;
			node[4] = code;
			node[5] = items;
			return node;
		}
		return null;
	}

	private static Object[] readHeaderBody(final PayloadReader reader) {
		final String text = reader.readStringRef(TAG_KTYPE);
		final String kind = reader.readStringRef(2048);
		final String code = reader.readStringRef(TAG_KSRC);
		final String label = reader.readStringRef(2049);
		Integer number = null;
		try {
			number = Integer.valueOf(reader.readStringRef(TAG_LABEL));
		} catch (Exception e) {
			return null;
		}
		if (CommonUtils.isBlank(text)) {
			return null;
		}
		final Object[] header = new Object[8];
		header[0] = new Integer(15);
		header[3] = text;
		header[4] = kind;
		header[5] = code;
		header[6] = label;
		header[7] = number;
		return header;
	}

	private Object[] readQuery(final PayloadReader reader) throws IOException {
		String text = null;
		Object[] first = null, second = null;
		for (;;) {
			final int event;
			if ((event = reader.nextEvent()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				if ((tag = reader.getTagId()) == 10256) {
					first = parseRecordBody(reader, null, false, !reader.isNil());
				} else if (tag == 10262) {
					text = reader.readText();
				} else if (tag == 10277) {
					second = readLinkTarget(reader, null);
				} else if (tag == 10508) {
					second = readLabelledItem(reader);
				} else {
					reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagId() == 10528) {
					if (first == null) {
						return null;
					}
					final Object[] query = new Object[6];
					query[0] = new Integer(24);
					query[3] = first;
					query[4] = (text == null) ? "" : text;
					query[5] = second;
					return query;
				}
			}
		}
	}

	private static Object[] readLocation(final PayloadReader reader) {
		final String markerId = reader.readStringRef(TAG_PID);
		final Object[] loc = new Object[4];
		loc[0] = new Integer(26);
		loc[3] = markerId;
		return loc;
	}

	private static Object[] readDirections(final PayloadReader reader) throws IOException {
		final Vector pairs = new Vector();
		String key, value;
		for (;;) {
			final int event;
			if ((event = reader.nextEvent()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			if (event == START_TAG) {
				if (reader.getTagId() == 10261) {
					key = reader.readStringRef(TAG_LINE_STYLE);
					value = reader.readText();
					if (!CommonUtils.isBlank(key)) {
						pairs.addElement(new String[] {
								key, value });
					}
				} else {
					reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagId() == 10525) {
					pairs.trimToSize();
					final Object[] directions = new Object[4];
					directions[0] = new Integer(25);
					directions[3] = pairs;
					return directions;
				}
			}
		}
	}

	private Object[] readAttribution(final PayloadReader reader) throws IOException {
		final String title = reader.readStringRef(2049);
		String text = null;
		final Vector items = new Vector(5, 5);
		final int startTag = reader.getTagId();
		for (;;) {
			final int event;
			if ((event = reader.nextEvent()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				switch (tag = reader.getTagId()) {
					case 10262:
						text = reader.readText();
						break;
					case 10498:
						final Object[] item;
						if ((item = readTypedEntry(reader)) != null) {
							items.addElement(item);
						}
						break;
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagId() == startTag) {
					final Object[] itemArr = new Object[items.size()];
					items.copyInto(itemArr);
					final Object[] attr = new Object[6];
					attr[0] = new Integer(16);
					attr[1] = title;
					attr[4] = text;
					attr[5] = itemArr;
					if (startTag == 10499) {
						attr[3] = new Integer(1);
					} else if (startTag == 10497) {
						attr[3] = new Integer(2);
					} else if (startTag == 10288) {
						attr[3] = new Integer(3);
					}
					return attr;
				}
			}
		}
	}

	private Object[] readTypedEntry(final PayloadReader reader) throws IOException {
		final int startTag = reader.getTagId();
		final String title = reader.readStringRef(2049);
		final String kind = reader.readStringRef(2048);
		final String code = reader.readStringRef(TAG_KEY);
		final String flag = reader.readStringRef(TAG_NTYPE);
		Object[] first = null;
		final Vector items = new Vector(5, 5);
		for (;;) {
			final int event;
			if ((event = reader.nextEvent()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				switch ((tag = reader.getTagId())) {
					case 10256: {
						final Object[] record;
						if ((record = parseRecordBody(reader, null, false, !reader.isNil())) != null) {
							final Object key = record[11];
							if (key != null) {
								addItem(items, record, key);
							}
						}
						break;
					}
					case 10262: {
						final Object[] record;
						if ((record = parseInput(reader, null)) != null) {
							addItem(items, record, record[7]);
						}
						break;
					}
					case 10277:
						first = readLinkTarget(reader, null);
						break;
					case 10508:
						first = readLabelledItem(reader);
						break;
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagId() == startTag) {
					items.trimToSize();
					final Object entry[] = new Object[8];
					entry[0] = new Integer(17);
					entry[1] = title;
					entry[3] = kind;
					entry[4] = code;
					entry[5] = first;
					entry[6] = CommonUtils.equalObjects("1", flag) ? Boolean.TRUE : Boolean.FALSE;
					entry[7] = items;
					return entry;
				}
			}
		}
	}

	private Object[] readPlacemark(final PayloadReader reader) throws IOException {
		if (reader.isNil()) {
			return null;
		}
		String title = reader.readStringRef(2049);
		String kind = reader.readStringRef(2048);
		String osnid = reader.readStringRef(TAG_OSNID);
		String attrStripColor = null;
		String description = null;
		String photoUrl = null;
		String ibid = null;
		String ntype = null;
		String fixed = null;
		String desc = null;
		String phone = null;
		String address = null;
		String note = null;
		Object[] decoration = null, links = null;
		for (;;) {
			final int event;
			if ((event = reader.nextEvent()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			if (event == START_TAG) {
				switch (reader.getTagId()) {
					case 10240:
						description = reader.readStringRef(TAG_LINE_STYLE);
						attrStripColor = reader.readText();
						break;
					case 10259:
						ibid = reader.readStringRef(TAG_NTYPE);
						ntype = reader.readStringRef(2048);
						fixed = reader.readText();
						break;
					case 10268:
						photoUrl = reader.readText();
						break;
					case 10277:
						links = readLinkTarget(reader, null);
						break;
					case 10508:
						links = readLabelledItem(reader);
						break;
					case 10519:
						desc = reader.readText();
						break;
					case 10520:
						phone = reader.readText();
						break;
					case 10521:
						address = reader.readText();
						break;
					case 10522:
						note = reader.readStringRef(TAG_ONLY);
						if (!reader.isNil()) {
							decoration = readOptionalBlock(reader);
						}
						break;
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagId() == 10524) {
					final Object[] place = new Object[17];
					place[0] = new Integer(18);
					place[1] = title;
					place[3] = kind;
					place[4] = osnid;
					place[5] = attrStripColor;
					place[6] = description;
					place[7] = photoUrl;
					place[8] = CommonUtils.equalObjects("1", ibid) ? Boolean.TRUE : null;
					place[9] = CommonUtils.equalObjects("fixed", ntype) ? Boolean.TRUE : null;
					place[10] = fixed;
					place[11] = desc;
					place[12] = phone;
					place[13] = address;
					place[14] = note;
					place[15] = decoration;
					place[16] = links;
					return place;
				}
			}
		}
	}

	private Object[] readFacets(final PayloadReader reader) throws IOException {
		Object facetA = null, facetB = null, facetC = null;
		int kind = -1;
		for (;;) {
			final int event;
			if ((event = reader.nextEvent()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			if (event == START_TAG) {
				switch (reader.getTagId()) {
					case 10262: {
						final Object[] item;
						if ((item = parseInput(reader, null)) != null) {
							final String text = (String) item[6];
							if (kind == 10501) {
								facetA = text;
							} else if (kind == 10502) {
								facetB = text;
							} else if (kind == 10509) {
								facetC = text;
							}
						}
						break;
					}
					case 10277: {
						final Object[] item;
						if ((item = readLinkTarget(reader, null)) != null) {
							if (kind == 10501) {
								facetA = item;
							} else if (kind == 10502) {
								facetB = item;
							} else if (kind == 10509) {
								facetC = item;
							}
						}
						break;
					}
					case 10501:
					case 10502:
					case 10509:
						kind = reader.getTagId();
						break;
					case 10508: {
						final Object[] item;
						if ((item = readLabelledItem(reader)) != null) {
							if (kind == 10501) {
								facetA = item;
							} else if (kind == 10502) {
								facetB = item;
							} else if (kind == 10509) {
								facetC = item;
							}
						}
						break;
					}
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagId() == 10500) {
					final Object[] facets = new Object[6];
					facets[0] = new Integer(19);
					facets[3] = facetA;
					facets[4] = facetB;
					facets[5] = facetC;
					return facets;
				}
			}
		}
	}

	private Object[] readQueryItem(final PayloadReader reader) throws IOException {
		final int startTag = reader.getTagId();
		final String title = reader.readStringRef(2049);
		Object[] first = null, second = null;
		Object[] third = null, fourth = null;
		int flags = 0;
		Integer number = null;
		Object[] fifth = null;
		for (;;) {
			final int event;
			if ((event = reader.nextEvent()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				switch ((tag = reader.getTagId())) {
					case 10503:
						first = readSimpleItem(reader);
						break;
					case 10504: {
						String mode = reader.readText();
						if (CommonUtils.equalObjects("hybrid", mode)) {
							flags |= 2;
						} else if (CommonUtils.equalObjects("satellite", mode)) {
							flags |= 1;
						} else if (CommonUtils.equalObjects("map", mode)) {
							flags |= 0;
						}
						break;
					}
					case 10505:
						try {
							number = Integer.valueOf(reader.readText());
						} catch (NumberFormatException e) {
						}
						break;
					case 10506:
						fifth = readItemList(reader);
						break;
					case 10510:
						second = readSimpleItem(reader);
						break;
					case 10511:
						third = readSimpleItem(reader);
						break;
					case 10512:
						fourth = readSimpleItem(reader);
						break;
					case 10513:
						if (CommonUtils.equalObjects("1", reader.readText())) {
							flags |= 0x4;
						}
						break;
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagId() == startTag) {
					if (!CommonUtils.isValidAddress(second, true)) {
						second = null;
					}
					if (!CommonUtils.isValidAddress(third, true)) {
						third = null;
					}
					final Object[] query = new Object[11];
					query[0] = new Integer(20);
					query[1] = title;
					query[3] = new Integer(startTag);
					query[4] = new Integer(flags);
					query[5] = number;
					query[6] = first;
					query[7] = fourth;
					query[8] = second;
					query[9] = third;
					query[10] = fifth;
					return query;
				}
			}
		}
	}

	private Object[] readLabelledItem(final PayloadReader reader) throws IOException {
		final Object[] query = readQueryItem(reader);
		final Vector labels = new Vector();
		if (query[8] == null && query[9] == null) {
			labels.addElement(new String[] {
					"label", TokenTable.tokenTable[1240] });
		} else {
			labels.addElement(new String[] {
					"label", TokenTable.tokenTable[1327] });
		}
		labels.trimToSize();
		final Object[] item = new Object[13];
		item[0] = new Integer(4);
		item[1] = query[1];
		item[2] = new Integer(-1);
		item[6] = labels;
		item[3] = new Integer(6);
		item[4] = "new";
		item[11] = query;
		return item;
	}

	private static Object[] readSimpleItem(final PayloadReader reader) {
		final String latitude = reader.readStringRef(2082);
		final String longitude = reader.readStringRef(2083);
		final Object[] item = new Object[17];
		item[0] = new String[] {
				latitude, longitude };
		item[1] = "";
		item[5] = TokenTable.tokenTable[817];
		if (CommonUtils.isValidAddress(item, true)) {
			return item;
		}
		return null;
	}

	private Object[] readItemList(final PayloadReader reader) throws IOException {
		final Vector entries = new Vector(10);
		final String name = reader.readStringRef(2100);
		final String sourceFlag = reader.readStringRef(2101);
		final String type = reader.readStringRef(2102);
		for (;;) {
			final int event;
			if ((event = reader.nextEvent()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				switch (tag = reader.getTagId()) {
					case 10507: {
						if (entries.size() < 50) {
							final Object[] entry;
							if ((entry = readCoordinateItem(reader)) != null) {
								entries.addElement(entry);
							}
						} else {
							reader.skipElement();
						}
						break;
					}
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagId() == 10506) {
					if (CommonUtils.isEmptyVector(entries)) {
						return null;
					}
					final Object[] entryArr = new Object[entries.size()];
					entries.copyInto(entryArr);
					final Object[] lobs = new Object[4];
					lobs[0] = name;
					lobs[1] = CommonUtils.equalObjects("n", sourceFlag) ? Boolean.FALSE : Boolean.TRUE;
					lobs[2] = type;
					lobs[3] = entryArr;
					return lobs;
				}
			}
		}
	}

	private Object[] readCoordinateItem(final PayloadReader reader) throws IOException {
		final String label = reader.readStringRef(TAG_LINE_STYLE);
		final String latitude = reader.readStringRef(2082);
		final String longitude = reader.readStringRef(2083);
		Object[] body = null;
		String[] pair = null;
		String link = null;
		for (;;) {
			final int event;
			if ((event = reader.nextEvent()) == END_DOCUMENT) {
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			int tag;
			if (event == START_TAG) {
				switch (tag = reader.getTagId()) {
					case 10256: {
						final String first = reader.readStringRef(2060);
						final String second = reader.readStringRef(2071);
						pair = new String[] {
								first, second };
						break;
					}
					case 10262:
						link = reader.readText();
						break;
					case 10280:
						body = parseBlock(reader, null);
						break;
					default:
						reader.skipElement();
				}
			} else {
				if (event == END_TAG && reader.getTagId() == 10507) {
					try {
						Double.parseDouble(latitude);
						Double.parseDouble(longitude);
					} catch (Exception e) {
						return null;
					}
					final Object coord[] = new Object[6];
					coord[1] = label;
					coord[2] = pair;
					coord[3] = (body == null) ? link : body;
					coord[4] = latitude;
					coord[5] = longitude;
					return coord;
				}
			}
		}
	}

	private static Object[] readHeaderBodyEntry(PayloadReader reader) {
		final String ktype = reader.readStringRef(2104);
		final String kind = reader.readStringRef(2048);
		if (CommonUtils.isBlank(ktype)) {
			return null;
		}
		if (!CommonUtils.equalObjects(kind, "header") && !CommonUtils.equalObjects(kind, "body")) {
			return null;
		}
		final Object[] entry = new Object[5];
		entry[0] = new Integer(21);
		entry[3] = kind;
		entry[4] = ktype;
		return entry;
	}

}
