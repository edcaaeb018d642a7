package unnamed;
import java.io.IOException;
import java.util.Vector;

public final class PageTagParser extends BaseManager {

	private static GridCell[] defaultCells;
	private static WeakValue cache2;


	private SmallMap cache;

	public static final Integer LIST_START = new Integer(1);
	public static final Integer LIST_END = new Integer(2);

	private Object[] parseBlock(PayloadReader reader,Object[] parent) throws IOException{
		String name = reader.readAttribute(2049);
		int index = reader.readInt(2085);
		int type = reader.readInt(2048);
		String layout = reader.readAttribute(2076);
		String theme = null;
		int themeId = reader.readInt(2086);
		if(themeId==2101){
			theme = "light";
		}else{
			if(themeId==2102){
				theme = "dark";
			}else{
				if(themeId<-1)
					theme = reader.readAttributeName(themeId);
			}
		}
		if(type<-1){
			String typeName = reader.readAttributeName(type);
			if(typeName!=null)
				if("section".equals(typeName))
					type = 2112;
				else{
					if("subsection".equals(typeName))
						type = 2144;
					else{
						if("preview".equals(typeName))
							type = 2138;
					}
				}
		}
		int blockTag = reader.getTag();
		Object[] info = null;
		Vector entries = new Vector(5,5);
		Vector groups = new Vector(5,5);
		Vector attributes = new Vector(5,5);
		Vector special = new Vector(5,5);
		int groupStyle = 72;
		int attributeStyle = 72;
		int specialStyle = 80;
		while(true){
			int event;
			if((event=reader.nextEvent())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			if(event==2){
				int tag = reader.getTag();
				switch(tag){
					case 10256:
						int target = reader.readInt(2099);
						Object[] record = parseRecord(reader, parent, false, !reader.isEmptyElement());
						if(record!=null){
							if(target==2073)
								addItem(attributes, record, record[11]);
							else{
								if(target==2062)
									addItem(special, record, record[11]);
								else
									addItem(groups, record, record[11]);
							}
						}
						break;
					case 10262:
						target = reader.readInt(2099);
						Object[] input = parseInput(reader,parent);
						if(input!=null){
							if(target==2061)
								addItem(groups, input, input[7]);
							else if(target==2062)
								addItem(special, input, input[7]);
					    	else
								addItem(attributes, input, input[7]);
						}
						break;
					case 10277:
						Object[] entry = parseEntry(reader,parent);
						if(entry!=null)
							if(info==null&&!CommonUtils.equalObjects("edit", entry[4]))
								info = entry;
							else
								entries.addElement(entry);
						break;
					case 10281:
						target = reader.readInt(2099);
						Object[] value = parseValue(reader,parent);
						if(value!=null){
							if(target==2061)
								addItem(groups, value, value[5]);
							else{
								if(target==2062)
									addItem(special, value,value[5]);
								else
									addItem(attributes, value, value[5]);
							}
						}
						break;
					case 10508:
						Object[] labelled = readLabelledItem(reader);
						if(labelled!=null)
							if(info==null)
								info = labelled;
							else
								entries.addElement(labelled);
						break;
					case 10533:
						target = reader.readInt(2048);
						int align = reader.readInt(2067);
						int verticalAlign = reader.readInt(2109);
						int style = 0;
						if(align==2061)
							style = 8;
						else{
							if(align==2073)
								style = 32;
							else{
								if(align==2062)
									style = 16;
							}
						}
						if(verticalAlign==2150)
							style |= 64;
						else{
							if(verticalAlign==2073)
								style |= 256;
							else{
								if(verticalAlign==2151)
									style |= 128;
							}
						}
						if(target==2061)
							groupStyle = style;
						else{
							if(target==2073)
								attributeStyle = style;
							else{
								if(target==2062)
									specialStyle = style;
							}
						}
						break;
					default:
						reader.skipElement();
				}
			}else if(event==3)
				if(reader.getTag()==blockTag){
					if(info==null){
						if(!CommonUtils.isEmptyVector(entries)){
							info = (Object[])entries.elementAt(0);
							entries.removeElementAt(0);
						}
					}
					groups.trimToSize();
					attributes.trimToSize();
					special.trimToSize();
					entries.trimToSize();
					Object[] block = new Object[12];
					block[0] = new Integer(3);
					block[1] = name;
					block[2] = new Integer(index);
					block[3] = new Integer(type);
					block[4] = info;
					block[5] = entries;
					block[6] = groups;
					block[7] = attributes;
					block[8] = special;
					block[9] = theme;
					block[10] = layout;
					block[11] = new int[]{groupStyle, attributeStyle, specialStyle};
					return block;
				}
		}
	}

	// Items marked with LIST_START are grouped together with the preceding element.
	private static void addItem(Vector list, Object item, Object marker){
		if(marker==LIST_START&&list.size()!=0){
			Object last = list.lastElement();
			if(last instanceof Vector)
				((Vector)last).addElement(item);
			else{
				Vector group = new Vector(5,5);
				group.addElement(last);
				group.addElement(item);
				list.removeElementAt(list.size() - 1);
				list.addElement(group);
			}
		}else
			list.addElement(item);
	}

	private static Object[] parseInput(PayloadReader reader, Object[] parent) throws IOException{
		String name = reader.readAttribute(2049);
		int index = reader.readInt(2085);
		int type = reader.readInt(2048);
		String numberText = reader.readAttribute(2093);
		String text = reader.readText();
		if(type==2077){
			Object[] marker = new Object[4];
			marker[0] = new Integer(2);
			marker[1] = name;
			marker[3] = Boolean.FALSE;
			return marker;
		}else if(type==2078){
			Object[] marker = new Object[4];
			marker[0] = new Integer(2);
			marker[1] = name;
			marker[3] = Boolean.TRUE;
			return marker;
		}else if(type==2056&&parent!=null){
			text = (String)parent[0];
			type = 0;
		}else if(type==2057&&parent!=null){
			text = (String)parent[4];
			type = 0;
		}else if(type==2082)
			type = 268435456;
		else if(type==2053)
			type = 536870912;
		else if(type==-1)
			type = 0;
		if(type==2056)
			type = 1073741824;
		else if(type==2057)
			type = -2147483648;
		else if(type<-1){
			String typeName = reader.readAttributeName(type);
			if(typeName!=null){
				if(CommonUtils.equalObjects("description", typeName))
					type = -2147483648;
				else if(CommonUtils.equalObjects("subline", typeName))
					type = -2147483648;
			}
		}
		int category = type&0xf0000000;
		if(text==null)
			return null;
		int style;
		int attribute = reader.readInt(2068);
		if(attribute==2063)
			style = 2;
		else
			style = 1;
		int align = reader.readInt(2067);
		if(align==2062)
			style |= 0x40;
		else if(align==2073)
			style |= 0x20;
		else
			style |= 0x10;
		attribute = reader.readInt(2059);
		String color = null;
		if(attribute==2088)
			color = "grey";
		else if(attribute<-1)
			color = reader.readAttributeName(attribute);
		String theme = null;
		attribute = reader.readInt(2086);
		if(attribute==2101)
			theme = "light";
		else if(attribute==2102)
			theme = "dark";
		else if(attribute<-1)
			theme = reader.readAttributeName(attribute);
		boolean grouped = reader.readInt(2092)==2106;
		Object[] result = new Object[9];
		result[0] = new Integer(1);
		result[1] = name;
		result[2] = new Integer(index);
		result[4] = color;
		result[5] = theme;
		result[3] = new Integer(category|style|style);
		result[6] = text;
		result[7] = grouped ? LIST_START: null;
		try{
			result[8] = Integer.valueOf(numberText);
		}catch(NumberFormatException e){
		}
		return result;
	}

	private static Object[] parseCrossReference(PayloadReader reader,boolean asItem) throws IOException{
		Integer id = null;
		String label = null;
		String number = null;
		String reference = null;
		try{
			String idText = reader.readAttribute(2048);
			id = Integer.valueOf(idText);
		}catch(NumberFormatException e){
			return null;
		}
		Integer kind = new Integer(reader.readInt(2065));
		while(true){
			int event;
			if((event=reader.nextEvent())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			if(event==2){
				int tag = reader.getTag();
				switch(tag){
					case 10261:
						String key = reader.readAttribute(2063);
						String value = reader.readText();
						if(CommonUtils.equalObjects("label", key))
							label = value;
						else{
							if(CommonUtils.equalObjects("number", key))
								number = value;
							else{
								if(CommonUtils.equalObjects("x_reference", key))
									reference = value;
							}
						}
						break;
					default:
						reader.skipElement();
				}
			}else if(event==3&&reader.getTag()==10285)
				break;
		}
		if(id==null||reference==null)
			return null;
		Object[] result;
		if(asItem){
			Object[] item = new Object[8];
			item[0] = new Integer(14);
			item[3] = id;
			item[4] = kind;
			item[5] = label;
			item[6] = number;
			item[7] = reference;
			result = item;
		}else{
			result = new Object[5];
			result[0] = id;
			result[1] = kind;
			result[2] = label;
			result[3] = number;
			result[4] = reference;
		}
		return result;
	}

	private Object[] parseColumns(PayloadReader reader,Object[] parent) throws IOException{
		String name = reader.readAttribute(2049);
		int index = reader.readInt(2085);
		String align = reader.readAttribute(2076);
		String caption = null;
		Object[] first = null;
		Object[] second = null;
		while(true){
			int event;
			if((event=reader.nextEvent())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			if(event==2){
				int tag = reader.getTag();
				switch(tag){
					case 10262:
						caption = reader.readText();
						break;
					case 10277:
						if(first==null)
							first = parseEntry(reader,parent);
						else
							second = parseEntry(reader,parent);
						break;
					case 10508:
						if(first==null)
							first = readLabelledItem(reader);
						else
							second = readLabelledItem(reader);
						break;
					default:
						reader.skipElement();
				}
			}else if(event==3&&reader.getTag()==10288){
				if(!"lr".equals(align)&&!"l".equals(align)&&!"r".equals(align))
					return null;
				if(first==null)
					return null;
				if("lr".equals(align)&&second==null)
					return null;
				Object[] result = new Object[7];
				result[0] = new Integer(8);
				result[1] = name;
				result[2] = new Integer(index);
				result[3] = align;
				result[4] = caption;
				result[5] = first;
				result[6] = second;
				return result;
			}
		}
	}

	private Object[] parseSpecial(PayloadReader reader)throws IOException{
		String name = reader.readAttribute(2049);
		int index = reader.readInt(2085);
		int type = reader.readInt(2048);
		Object[] result;
		if(type==2100){
			String text = reader.readText();
			if(CommonUtils.isBlank(text))
				return null;
			Object[] textItem = new Object[4];
			textItem[0] = new Integer(9);
			textItem[1] = name;
			textItem[2] = new Integer(index);
			textItem[3] = text;
			result = textItem;
		}else{
			Object[] block = parseBlock(reader,null);
			if(block!=null)
				block[0] = new Integer(22);
			result = block;
		}
		return result;
	}

	private static Object[] parseFlags(PayloadReader reader){
		int first = reader.readInt(2087);
		int second = reader.readInt(2088);
		int flags = 0;
		if(first==2059)
			flags = 1;
		if(second==2059)
			flags |= 2;
		if(flags!=0){
			Object[] result = new Object[4];
			result[0] = new Integer(10);
			result[3] = new Integer(flags);
			return result;
		}else
			return null;
	}

	private static Object[] parseNumericRange(PayloadReader reader){
		Integer start = null;
		Integer end = null;
		Double lower = null;
		Double upper = null;
		String startText = reader.readAttribute(2048);
		String endText = reader.readAttribute(2081);
		String lowerText = reader.readAttribute(2082);
		String upperText = reader.readAttribute(2083);
		try{
			if(startText!=null)
				start = Integer.valueOf(startText);
			if(endText!=null)
				end = Integer.valueOf(endText);
			if(lowerText!=null){
				String text = reader.readAttribute(2082);
				lower = Double.valueOf(text);
			}
			if(upperText!=null){
				String text = reader.readAttribute(2083);
				upper = Double.valueOf(text);
			}
		}catch(NumberFormatException e){
		}
		if(start==null&&end==null&&lower==null&&upper==null)
			return null;
		else
			return new Object[]{start, end, lower, upper};
	}

	private static Object[] parseValue(PayloadReader reader,Object[] parent) throws IOException{
		String name = reader.readAttribute(2049);
		int index = reader.readInt(2085);
		String label = reader.readAttribute(2055);
		String value = "-1";
		if(parent!=null&&name!=null){
			value = (String)parent[2];
			label = (String)parent[3];
		}else{
			String text = reader.readText();
			try{
				text = Double.valueOf(text).toString();
				value = text;
			}catch(NumberFormatException e){
			}
		}
		int grouping = reader.readInt(2092);
		Object[] result = new Object[6];
		result[0] = new Integer(5);
		result[1] = name;
		result[2] = new Integer(index);
		result[3] = value;
		result[4] = label;
		result[5] = grouping==2106 ? LIST_START: null;
		return result;
	}

	private Object[] parseGroup(PayloadReader reader,Object[] parent)throws IOException{
		String name = reader.readAttribute(2049);
		int index = reader.readInt(2085);
		String layout = reader.readAttribute(2076);
		Vector items = new Vector();
		Object[] header = null;
		boolean inList = false;
		while(true){
			int event;
			if((event=reader.nextEvent())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			Object[] record;
			if(event==2){
				int tag;
				if((tag=reader.getTag())==10247)
					inList = true;
				else if(tag==10277){
					if(inList)
						items.addElement(parseEntry(reader,parent));
					else
						header = parseEntry(reader, parent);
				}else if(tag==10508){
					if(inList)
						items.addElement(readLabelledItem(reader));
					else
						header = readLabelledItem(reader);
				}else if(tag==10256){
					record = parseRecord(reader, parent, false, !reader.isEmptyElement());
					if(inList&&record!=null)
						items.addElement(record);
				}else
					reader.skipElement();
			}else if(event==3){
				int tag;
				if((tag=reader.getTag())==10247)
					inList = false;
				else if(tag==10283){
					items.trimToSize();
					if(items.size()==0)
						return null;
					Object[] result = new Object[6];
					result[0] = new Integer(6);
					result[1] = name;
					result[2] = new Integer(index);
					result[4] = items;
					result[5] = header;
					try{
						result[3] = Integer.valueOf(layout);
					}catch(NumberFormatException e){
						result[3] = new Integer(0);
					}
					record = result;
					return record;
				}
			}
		}
	}

	private static Vector parseKeyValuePairs(PayloadReader reader) throws IOException{
		Vector pairs = new Vector();
		while(true){
			int event;
			if((event=reader.nextEvent())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			if(event==2){
				if(reader.getTag()==10261){
					String key = reader.readAttribute(2063);
					String value = reader.readText();
					if(!CommonUtils.isBlank(key))
						pairs.addElement(new String[]{key, value});
				}else
					reader.skipElement();
			}else if(event==3&&reader.getTag()==10260){
				pairs.trimToSize();
				if(pairs.size()>0)
					return pairs;
				else
					return null;
			}
		}
	}

	private Object[] parseForm(PayloadReader reader)throws IOException{
		int type = reader.readInt(2065);
		String name = reader.readAttribute(2049);
		String target = reader.readAttribute(2048);
		String method = reader.readAttribute(2105);
		String mode = reader.readAttribute(2113);
		String extra = reader.readAttribute(2119);
		String scope = reader.readAttribute(2106);
		if(type<-1){
			String typeName = reader.readAttributeName(type);
			if(typeName!=null)
				if("submitform".equals(typeName))
					type = 2107;
				else if("setpreference".equals(typeName))
					type = 2133;
		}
		Vector fields = new Vector(5,5);
		Object[] content = parseFormFields(reader, fields, null, null);
		if(CommonUtils.isEmptyVector(fields))
			return null;
		fields.trimToSize();
		Object[] result = new Object[12];
		result[0] = new Integer(12);
		result[3] = new Integer(type);
		result[4] = name;
		result[5] = content;
		result[6] = fields;
		result[7] = target;
		result[8] = CommonUtils.isBlank(method) ? null: method.toLowerCase();
		result[9] = CommonUtils.isBlank(mode) ? null: mode.toLowerCase();
		result[11] = CommonUtils.isBlank(scope) ? null : scope.toLowerCase();
		result[10] = extra;
		return result;
	}

	private Object[] parseFormControl(PayloadReader reader)throws IOException{
		int type = reader.readInt(2048);
		String name = reader.readAttribute(2049);
		String text = reader.readAttribute(2090);
		String value = reader.readAttribute(2091);
		String checked = reader.readAttribute(2094);
		String mode = reader.readAttribute(2113);
		if(type<-1){
			String typeName = reader.readAttributeName(type);
			if(typeName!=null)
				if("input".equals(typeName))
					type = 2111;
				else if("select".equals(typeName))
					type = 2108;
				else if("select1".equals(typeName))
					type = 2109;
				else if("sub_select".equals(typeName))
					type = 2110;
				else if("submit".equals(typeName))
					type = 2130;
				else if("secret".equals(typeName))
					type = 2135;
				else if("hidden".equals(typeName))
					type = 2140;
				else if("textarea".equals(typeName))
					type = 2145;
				else if("location".equals(typeName))
					type = 2155;
		}
		Vector options = new Vector();
		Vector content = new Vector(5,5);
		Object[] location = null;
	 	Object[] control;
		while(true){
			int event;
			if((event=reader.nextEvent())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			if(event==2){
				int tag;
				if((tag=reader.getTag())==10294){
					if(type==2155)
						location = parseLocation(reader);
					else{
						String optionValue = reader.readAttribute(2090);
						String optionText = reader.readText();
						options.addElement(new Object[]{
							optionValue, optionText
						});
					}
				}else if(tag==10522){
					if(type==2155)
						location = parseLocation(reader);
					else
						reader.skipElement();
				}else if(tag==10248){
					String groupLabel = reader.readAttribute(2091);
					Vector groupItems = parseChildNodes(reader);
					options.addElement(new Object[]{
						groupItems, groupLabel
					});
				}else if(tag==10256){
					Object[] record = parseRecord(reader,null, false, !reader.isEmptyElement());
					if(record!=null)
						addItem(content,record, record[11]);
				}else if(tag==10262){
					Object[] input = parseInput(reader,null);
					if(input!=null)
						addItem(content, input, input[7]);
				}else if(tag==10281){
					Object[] item = parseValue(reader, null);
					if(item!=null)
						addItem(content, item, item[5]);
				}else
					reader.skipElement();
			}else if(event==3&&reader.getTag()==10293){
				control = new Object[10];
				control[0] = new Integer(13);
				control[3] = new Integer(type);
				control[4] = name;
				control[6] = CommonUtils.isEmptyVector(content) ? text : content;
				control[9] = mode;
				if(type==2111||type==2130)
					control[8] = value;
				else if(type==2109)
					if(CommonUtils.isEmptyVector(options))
						return null;
					else{
						control[7] = options;
						control[8] = value;
					}
				else if(type==2155)
					control[8] = location;
				else{
					control[8] = CommonUtils.isBlank(value) ? "": value;
					control[5] = CommonUtils.equalObjects(checked, "1") ? Boolean.TRUE : Boolean.FALSE;
				}
				return control;
			}
		}
	}

	private Vector parseChildNodes(PayloadReader reader)throws IOException{
		Vector items = new Vector(5,5);
		while(true){
			int event;
			if((event=reader.nextEvent())==1)
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			if(event==2){
				int tag;
				if((tag=reader.getTag())==10256){
					Object[] record = parseRecord(reader,null, false, !reader.isEmptyElement());
					if(record!=null)
						addItem(items, record, record[11]);
				}else if(tag==10262){
					Object[] input = parseInput(reader, null);
					if(input!=null)
						addItem(items, input, input[7]);
				}else if(tag==10281){
					Object[] value = parseValue(reader, null);
					if(value!=null)
						addItem(items, value, value[5]);
				}else
					reader.skipElement();
			}else if(event==3&&reader.getTag()==10248){
				items.trimToSize();
				return items;
			}
		}
	}

}
