package unnamed;

import com.yahoo.go.app.YGo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PageTagParser extends BaseManager 
{
	public static final Integer LIST_START = new Integer(1);

	public static final Integer LIST_END = new Integer(2);

	private static WeakValue cache2;

	private SmallMap cache;

	// stored frontpage

	private boolean favoritesFlag;
	private long favoritesAt;
	private Vector favorites;
	private Vector resultTree;
	private String keyTypeG;
	private String routesKey;
	public String searchText;

	private Object[] cachedEntry;
	public Object[] cachedT;
	private Vector pendingResults;

	private Object lock3 = new Object();
	private volatile int openCount;

	private long adIndex;
	private static GridCell[] defaultCells;

	////////////////////////////////////////////////////////////////////////

	/**
	 * Parses the body of frontpage, result tree and fetch responses
	 */
	private Object[] parseResponse(TreeNode node, PayloadReader parser, Object[] data) throws IOException
	{
		int cacheFlags = 0;
		int cacheSecs = 31536000;
		String localETag = null;

		if (data != null) 
		{
			cacheFlags = ((Integer) data[1]).intValue();
			cacheSecs = ((Integer) data[2]).intValue();
			localETag = (String) data[3];
		}

		int nextId = 0;
		String localCookie = null;
		boolean hasShortBody = false;
		Object[] metaHeaders = null;
		Vector entries = new Vector(5, 5);
		Vector extras = new Vector(5, 5);

		int event;

		// parser events: 1 ends the document, 2 starts a tag, 3 ends a tag

		while (!node.isCancelled() && (event = parser.nextEvent()) != 1)
		{
			if (event == 2) 
			{
				switch (parser.tagCode()) 
				{
					case 10241 :
					case 10516 :
					case 10526 :
					{break;}

					case 10244 :
					{
						nextId = parser.intAttr(2050);
						localCookie = parser.textValue();
						break;
					}

					// meta headers

					case 10525 : 
					{
						metaHeaders = readKeyValues(parser);
						break;
					}

					case 10250 :
					case 10296 :
					{
						try
						{
							cacheSecs = Integer.parseInt(parser.stringAttr(2084));
						}
						catch (NumberFormatException e) 
						{
							/* not changed */
						}
						parseElements(parser, entries, extras, null);
						break;
					}
					case 10291 : 
					{
						Object[] entry = readListing(parser, null);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10292 : 
					{
						Object[] entry = parseForm(parser);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10297 : 
					{
						parseElements(parser, extras, extras, null);
						break;
					}
					
					case 10517 :
						hasShortBody = true;
						break;

						default :
							parser.skipElement();
				}
			}
		}

		if (!CommonUtils.isEmptyVector(extras))
		{
			int index = extras.size();

			while (--index >= 0)
			{
				entries.insertElementAt(extras.elementAt(index), 0);
			}
		}

		if (metaHeaders != null) 
		{
			// caching parameters from the meta headers

			Vector headers = (Vector) metaHeaders[3];
			String cacheHeader = findPair("x_cache_control", headers);
			String etagHeader = findPair("x_etag", headers);

			if (!CommonUtils.isBlank(cacheHeader)) 
			{
				String[] tokens = CommonUtils.splitString(cacheHeader, ',');
				int index = tokens.length;

				while (--index >= 0) 
				{
					String token = tokens[index].trim();
					if (token.indexOf('=') != -1) 
					{
						String[] pair = CommonUtils.splitString(token, '=');
						if (pair.length == 2) 
						{
							if (CommonUtils.equalObjects("max-age", pair[0].trim())) 
							{
								try
								{
									cacheSecs = Integer.parseInt(pair[1].trim());
								}
								catch (NumberFormatException e) 
								{
									/* not changed */ 
								}
							}
							else 
							{
								token = pair[0];
							}
						}
					}

					if (CommonUtils.equalObjects("no-cache", token)) 
					{
						cacheFlags |= 0x01;
					}
					else if (CommonUtils.equalObjects("no-store", token)) 
					{
						cacheFlags |= 0x02;
					}
					else if (CommonUtils.equalObjects("must-revalidate", token)) 
					{
						cacheFlags |= 0x04;
					}
				}
			}

			localETag = etagHeader;

			entries.insertElementAt(metaHeaders, 0);
		}

		if (hasShortBody) 
		{
			Object[] entry = new Object[3];
			entry[0] = new Integer(23);
			entries.addElement(entry);
		}

		entries.trimToSize();

		markShortBodies(entries);

		return new Object[] 
		{
			entries, new Object[] {new Integer(cacheFlags), new Integer(cacheSecs), localETag}, new Integer(nextId), localCookie };
	}

	////////////////////////////////////////////////////////////////////////

	/**
	 * Checks for short bodied entries and updates their data
	 */
	private static void markShortBodies(Vector entries) 
	{
		int index = entries.size();

		while (--index >= 0) 
		{
			Object[] entry = (Object[]) entries.elementAt(index);
			Integer category = (Integer) entry[0];

			if (category.intValue() == 0x10) 
			{
				Integer type = (Integer) entry[3];

				if (type.intValue() == 3) 
				{
					Object[] bodyEntry, textEntry;
					Object[] iters = findEntries((String) entry[1], entries);
					bodyEntry = (Object[]) iters[0];
					textEntry = (Object[]) iters[1];

					if (bodyEntry != null && textEntry == null) 
					{
						bodyEntry[3] = "short";
					}
				}
			}
		}
	}

	private static final Object[] findEntries(String keyLabel, Vector entries) 
	{
		Object[] resultsEntry = null;
		Object[] defaultEntry = null;

		int index = entries.size();

		while (--index >= 0) 
		{
			Object[] field = (Object[]) entries.elementAt(index);
			int category = ((Integer) field[0]).intValue();

			if (category == 0x15) 
			{
				if (CommonUtils.equalObjects(keyLabel, field[4])) 
				{
					if (CommonUtils.equalObjects("body", field[3]))
					{
						resultsEntry = field;
					}
					else
					{
						defaultEntry = field;
					}
				}
			}
			else if (category == 0x0c) 
			{
				Object[] entryVector = findEntries(keyLabel, (Vector) field[6]);

				if (entryVector[0] != null) 
				{
					defaultEntry = (Object[]) entryVector[0];
				}

				if (entryVector[1] != null) 
				{
					resultsEntry = (Object[]) entryVector[1];
				}
			}
			else if (category == 0x0b)
			{
				Object[] entryVector = findEntries(keyLabel, (Vector) field[5]);

				if (entryVector[0] != null) 
				{
					defaultEntry = (Object[]) entryVector[0];
				}

				if (entryVector[1] != null) 
				{
					resultsEntry = (Object[]) entryVector[1];
				}
			}
		}

		return new Object[] 
		{defaultEntry, resultsEntry};
	}

	////////////////////////////////////////////////////////////////////////

	/**
	 * Parses a set of xml entries
	 */
	public final Object[] parseEntries(PayloadReader parser, Vector entries) 
			throws IOException 
	{
		return parseElements(parser, entries, null, null);
	}

	////////////////////////////////////////////////////////////////////////

	/**
	 * Parses a set of xml entries
	 */
	private Object[] parseElements(PayloadReader parser, Vector entries, Vector extras, Object[] data)
			throws IOException 
	{

		Object[] furtherData = null;

		int outerCategory = parser.tagCode();

		for (;;) 
		{
			// parser events: 1 ends the document, 2 starts a tag, 3 ends a tag

			int event = parser.nextEvent();
			if (event == 1) 
			{
				throw new RuntimeException("SearchManager: invalid payload - unexpected END_DOCUMENT");
			}
			else if (event == 2) 
			{
				switch (parser.tagCode()) 
				{

					case 10256 :
					{
						Object[] entry = parseRecordItem(parser, data, false, !parser.hasFlag());
						if (entry != null) 
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10262 :
					{
						Object[] entry = parseInput(parser, data);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10277 :
					{
						Object[] chunk = parseChunk(parser, data);
						if (outerCategory != 10292) 
						{
							entries.addElement(chunk);
							break;
						}
						furtherData = chunk;
						break;
					}
					case 10280 :
					{
						Object[] entry = parseBlock(parser, data);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10281 :
					{
						entries.addElement(parseValue(parser, data));
						break;
					}
					case 10283 :
					{
						Object[] entry = parseGroup(parser, data);
						if (entry != null) 
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10285 : 
					{
						entries.addElement(parseCrossReference(parser, true));
						break;
					}
					
					case 10286 :
					case 10508 :
					{
						Object[] entry = readQuery(parser);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10288 :
					{	
						String t = parser.stringAttr(2048);
						Object[] entry = null;
					
						if (CommonUtils.equalObjects("options", t))
						{
							entry = readTypedList(parser);
						}
						else
						{
							entry = parseColumns(parser, data);
						}
						
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10289 :
					{
						Object[] entry = parseSpecial(parser);
						if (entry != null) 
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10290 :
					{
						Object[] entry = parseFlags(parser);
						if (entry != null) 
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10291 : 
					{
						Object[] entry = readListing(parser, data);
						if (entry != null)
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10292 : 
					{
						Object[] entry = parseForm(parser);
						if (entry != null) 
						{
							entries.addElement(entry);
						}
						break;
					}
					case 10293 : 
					{
						if (outerCategory != 10292) 
						{
							parser.skipElement();
						}
						else 
						{
							Object[] entry = parseFormControl(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
						}
						break;
					}		
					case 10297 : 
					{
						if (extras != null)
						{
							parseElements(parser, extras, extras, null);
						}
						else
						{
							parser.skipElement();
						}
						break;
					}

						case 10496 :
						{
							Object[] entry = readLocation(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
						
						case 10524 :
						{
							Object[] entry = readPlacemark(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
						case 10499 : 
						{
							Object[] entry = readTypedList(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
						case 10500 :
						{
							Object[] entry = readFacets(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
						case 10497 : 
						{
							Object[] entry = readTypedList(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
						case 10525 :
						{
							entries.addElement(readKeyValues(parser));
							break;
						}
						case 10528 :
						{
							Object[] entry = readDirections(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}

						case 10515 :
						{
							Object[] entry = readHeaderBody(parser);
							if (entry != null)
							{
								entries.addElement(entry);
							}
							break;
						}
					
						case 10532 : 
						{
							entries.addElement(readAttribution(parser));
							break;
						}
						case 10534 : 
						{
							Object[] entry = readSearchPayload(parser);
							if (entry != null) 
							{
								entries.addElement(entry);
							}
							break;
						}
						default :
							parser.skipElement();
				}
			}
			else if (event == 3 && parser.tagCode() == outerCategory)
			{
				return furtherData;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////

	public final void execute(TreeNode node, DgwClient conn, WbxmlWriter request, PayloadReader response, int resultCode, Object[] data) throws Exception 
	{
	}

	////////////////////////////////////////////////////////////////////////

	public final String getName(TreeNode node) 
	{

		if (node.mode == 0x03 || node.mode == 0x05 
				 || node.mode == 0x06 || node.mode == 0x07) {
			return "frontpage";
		}

		return super.getName(node);
	}

	public final String getLabel(TreeNode node) {
		if (node.mode == 0x03 || node.mode == 0x05 
			|| node.mode == 0x06 || node.mode == 0x07) 
		{
			return "1.0.1";
		}

		return super.getLabel(node);
	}

	////////////////////////////////////////////////////////////////////////

	/**
	 * Builds xml payload associated with the given network request
	 */
	public final byte[] buildPayload(TreeNode node) throws IOException 
	{
		Object[] attributes = node.attributes;
		byte[] result = null;

		switch (node.mode) 
		{
			case 0 : 
			{ 
				result = buildEmptyRequest();
				break;
			}
			case 1 : 
			{ 
				String queryString = (String) attributes[0];
				String searchToken = (String) attributes[1];
				Vector conditions = (Vector) attributes[2];
				String nextToken = (String) attributes[3];
				Long pageLong = (Long) attributes[4];

				result = buildPageRequest(queryString, searchToken, conditions, nextToken, pageLong);
				break;
			}
			case 2 : 
			case 3 : 
			{ 
				result = buildSearchRequest(node);
				break;
			}
			case 4 : 
			{ 
				String itemId = (String) attributes[0];
				String title = (String) attributes[1];
				Vector conditions = (Vector) attributes[2];

				result = buildQueryRequest(itemId, title, conditions);
				break;
			}
			case 5 : // frontpage

			{ 
				result = buildFrontPageRequest();
				break;
			}
			case 6 : 
			{ 
				result = encodeRequest(node);
				break;
			}
			case 7 : 
			{ 
				String itemId = (String) attributes[0];
				Vector conditions = (Vector) attributes[1];

				result = encodeQuery(itemId, conditions);
				break;
			}
		}

		return result;
	}

	////////////////////////////////////////////////////////////////////////

	/**
	 * Parses the response payload associated with the given network request
	 */
	public final void parseBody(TreeNode node, InputStream response) throws IOException, ErrorCodeException 
	{

		if (node == null) return;

		if (response == null) 
		{
			failTask(node, 3, null);
			return;
		}

		Object[] attributes = node.attributes;

		PayloadReader parser = new PayloadReader();
		parser.setInput(response, "UTF-8");

		switch (node.mode) 
		{
			case 0 : 
			{ 
				parseSearchResponse(node, parser);
				break;
			}
			case 1 : 
			{ 

				String queryString = (String) attributes[0];
				String searchToken = (String) attributes[1];
				Vector conditions = (Vector) attributes[2];
				String nextToken = (String) attributes[3];
				Long pageLong = (Long) attributes[4];
				Boolean pendingFlag = (Boolean) attributes[5];

				parseResultsBody(node, parser, queryString, searchToken, conditions, nextToken, pageLong, pendingFlag);
				break;
			}

			case 5 : // frontpage

			{ 
				storeFrontPage(node, parser);
				break;
			}
			case 6 :
			{
				storeResultTree(node, parser);
				break;
			}
			case 2 : 
			case 3 : 
			{ 
				parseFetchResponse(node, parser);
				break;
			}
			case 4 : 
			{ 
				parseHttpStatus(node, parser);
				break;
			}
			case 7 : 
			{ // check result

				handleClear(node, parser);
				break;
			}
		}

	}

	private void parseSearchResponse(TreeNode node, PayloadReader parser) throws IOException 
	{

		int resultCode = 0;
		boolean fire200 = false;
		boolean applied = false;

		// parsed set of values

		Vector localResultset = new Vector(2, 2);
		Vector keyValues = null;
		Object[] record;

		try 
		{
			int event;

			openCount++;

			// get records, paging and search term

			while (!node.isCancelled() && (event = parser.nextEvent()) != 1) 
			{

				if (event == 2) 
				{
					switch (parser.tagCode()) 
					{

						case 10241 :
						break;

						case 10260 :
						keyValues = parseKeyValuePairs(parser);
						break;

						// search term

						case 10282 : 
						{ 
							String text = parser.textValue();
							synchronized (lock3) 
							{
								searchText = text;
							}
							break;
						}

						case 10247 : 
						{ 
							record = readRecord(parser);

							if (node.isCancelled() || record == null) 
							{
								break;
							}

							Long itemCount = (Long) record[2];

							if (itemCount != null && itemCount.longValue() != 0) 
							{
								localResultset.addElement(record);

								if (isTypeG((String) record[0])) 
								{
									Object[] throwaway = (Object[]) record[5];
									if (throwaway != null) 
									{
										synchronized (lock3) 
										{
											adIndex += throwaway.length;
										}
									}
								}
								else if (!fire200) 
								{
									// forward the first results before the rest is parsed

									synchronized (lock3) 
									{
										fire200 = true;
										applyResults(localResultset, keyValues);
									}
									failTask(node, 0, null);
								}
							}
							break;
						}

						default : {
							parser.skipElement();
						}
					}
				}
			}

			localResultset.trimToSize();
			synchronized (lock3) 
			{

				if (node.isCancelled() || cachedEntry == null) 
				{
					pendingResults = null;
					resultCode = 2;
				}
				else
				{
					applyResults(localResultset, keyValues);
					applied = true;
				}
			}
		}

		finally 
		{

			if (!applied) 
			{
				pendingResults = null;
			}

			openCount--;

			// forward a copy of the request

			TreeNode responseData = node.copy();
			responseData.flags &= ~8;

			if (responseData.payload instanceof String)
			{
				responseData.payload = new Object[]
				{Boolean.TRUE, responseData.payload};
			}

			failTask(responseData, resultCode, null);

		}
	}

	private void parseResultsBody(TreeNode node, PayloadReader parser, String queryString, String searchToken, Vector conditions, String nextToken, Long pageLong, Boolean pendingFlag) throws IOException {
		int event;
		int substituteCategory = 0;

		Vector localResultset = new Vector(1, 1);
		Vector paging = null;
		Object[] record;

		while (!node.isCancelled() && (event = parser.nextEvent()) != 1) 
		{

			if (event == 2) 
			{
				switch (parser.tagCode()) 
				{

					case 10241 :
					break;

					case 10260 :
					paging = parseKeyValuePairs(parser);
					break;

					case 10247 : // list item

					{ 
						record = readRecord(parser);
						if (record != null) 
						{
							localResultset.addElement(record);
						}
						break;
					}

					default : {
						parser.skipElement();
					}
				}
			}
		}

		// connection hasn't been cancelled

		if (node.isCancelled() || cachedEntry == null) 
		{
			failTask(node, 2, null);
			return;
		}

		// keep only the requested listing, remember the preferred one

		Object[] firstEntry = null;

		if (localResultset.size() > 0) 
		{
			int b = 0;

			while (b < localResultset.size()) 
			{
				record = (Object[]) localResultset.elementAt(b);

				String newTag = (String) record[0];
				String newTitle = (String) record[1];

				if (newTag.equals(keyTypeG)) 
				{
					firstEntry = record;
				}
				else if (CommonUtils.equalObjects(queryString, newTag) 
						&& CommonUtils.equalObjects(searchToken, newTitle)) 
				{
					Object[] throwaway = (Object[]) record[5];
					if (throwaway != null && throwaway.length != 0) 
					{
						substituteCategory = 1;
					}

					b++;
					continue;
				}

				localResultset.removeElementAt(b);
			}
		}

		localResultset.trimToSize();

		int resultCode = 0;

		// request hasn't been cancelled -- access list cache

		synchronized (lock3) {

			if (node.isCancelled() || cachedEntry == null) {
				resultCode = 2;
			}
			else if (substituteCategory == 0) {
				if (pendingFlag) 
				{
					resultCode = 10;
				}
				else
				{
					int routesIndex = (getCount(queryString) == 1) ? 9 : AppConfig.pageSize;

					long pendingIndex = (pageLong.longValue() - 1) - (pageLong.longValue() - 1) % routesIndex + 1;

					cacheChunk(queryString, searchToken, nextToken, conditions, pendingIndex, new Vector());
				}
			}
			else 
			{
				splitIntoChunks((Object[]) localResultset.elementAt(0), nextToken, conditions, pageLong.longValue());

				cachedEntry[7] = paging;
				if (firstEntry != null) 
				{

					cachedT = firstEntry;

					Object[] throwaway = (Object[]) cachedT[5];
					if (throwaway != null) 
					{
						adIndex += throwaway.length;
					}
				}
			}
		}

		if (getCount(queryString) == 2) 
		{
			TreeNode retainer = TreeNode.createNode(0xc9);

			retainer.callbackRef = node.callbackRef;

			failTask(retainer, resultCode, null);
		}
		else 
		{
			failTask(node, resultCode, null);
		}
	}

	private void parseHttpStatus(TreeNode node, PayloadReader parser) throws IOException {

		int opCode = 0;
		int event;

		while ((event = parser.nextEvent()) != 1) 
		{

			if (event == 2) 
			{
				switch (parser.tagCode()) 
				{

					case 10241 : {
						break;
					}
					case 10242 :
					{
						boolean fail = ((event = parser.nextEvent()) == 2 && parser.tagCode() == 10243);

						if (fail) {
							opCode = 12;
						}
						break;
					}
					default : {
						parser.skipElement();
					}
				}
			}
		}

		failTask(node, opCode, null);
	}

	private void parseFetchResponse(TreeNode node, PayloadReader parser) throws IOException, ErrorCodeException {
		Object[] attributes = node.attributes;

		String metaTag, searchTitle;
		metaTag = (String) attributes[0];
		searchTitle = (String) attributes[1];
		Vector conditions = (Vector) attributes[2];
		Vector listKeys = (Vector) attributes[3];
		Object[] validationHeaders = (Object[]) attributes[5];

		// pick out relevant tokens

		Object[] data = parseResponse(node, parser, validationHeaders);

		Vector items = (Vector) data[0];
		Object[] chunkData = (Object[]) data[1];

		if (data[2] != null) 
		{
			int resultCode = ((Integer) data[2]).intValue();

			if (resultCode == 0x868) 
			{
				if (validationHeaders == null) 
				{
					throw new ErrorCodeException(null, 0, resultCode, 0);
				}
				else 
				{
					items = (Vector) validationHeaders[7];
				}
			}
			else if (resultCode == 0x869) 
			{
				throw new ErrorCodeException((String) data[3], 3, resultCode, 0);
			}
		}

		int resultCode = 0;

		// request hasn't been cancelled

		synchronized (lock3) {

			if (node.isCancelled()) {
				resultCode = 2;
			}
			else {
				Object[] newItem = null;

				if (cachedEntry != null) {
					newItem = (Object[]) cachedEntry[3];
				}
				else if (AccountManager.hasState()) {
					newItem = AccountManager.getState();
				}

				// pass search data along

				storeEntry(metaTag, searchTitle, conditions, listKeys, newItem, items, chunkData);
			}

		}

		failTask(node, resultCode, null);
	}

	// frontpage

	private void storeFrontPage(TreeNode node, PayloadReader parser) throws IOException {
		Object[] data = parseResponse(node, parser, null);
		Vector items = (Vector) data[0];

		int resultCode = 0;

		// request hasn't been cancelled

		synchronized (lock3) {

			if (node.isCancelled()) {
				resultCode = 2;
			}
			else {

				favorites = items;
				favoritesAt = System.currentTimeMillis();
				favoritesFlag = YGo.isLoggedIn();

				Object[] newItem = new Object[3];
				newItem[0] = favorites;
				newItem[1] = new Long(favoritesAt);
				newItem[2] = favoritesFlag ? Boolean.TRUE : null;

				Storage.save("sfp", newItem, 0);
			}
		}

		failTask(node, resultCode, null);
	}

	private void storeResultTree(TreeNode node, PayloadReader parser) throws IOException {

		Object[] data = parseResponse(node, parser, null);
		Vector items = (Vector) data[0];

		int resultCode = 0;

		synchronized (lock3) {

			// request hasn't been cancelled

			if (node.isCancelled()) {
				resultCode = 2;
			}
			else 
			{
				routesKey = joinParams((Vector) node.attributes[0]);
				resultTree = items;
			}
		}

		failTask(node, resultCode, null);
	}

	private void handleClear(TreeNode node, PayloadReader parser) throws IOException {
		int event;
		int opCode = 0;

		// test to see if okay or not

		while ((event = parser.nextEvent()) != 1) 
		{
			if (event == 2) 
			{
				switch (parser.tagCode()) 
				{
					case 10241 :
					break;

					case 10242 :
					{
						boolean fail = ((event = parser.nextEvent()) == 2 && parser.tagCode() == 10243);

						if (fail) 
						{
							opCode = 12;
						}
						break;
					}
					default : {
						parser.skipElement();
					}
				}
			}
		}

		if (opCode == 0) {
			clearFavorites();
		}
		failTask(node, opCode, null);
	}

	////////////////////////////////////////////////////////////////////////

	private byte[] buildEmptyRequest() throws IOException 
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream(0x400);

		WbxmlWriter serializer = new WbxmlWriter();
		serializer.start(os, "UTF-8");

		writeRequest(serializer);

		serializer.flushOutput();
		serializer.flush();

		return os.toByteArray();
	}

	// request a specific chunk

	private byte[] buildPageRequest(String metaTag, String searchTitle, Vector conditions, String sorts, Long keyIndex) throws IOException 
	{
		int chunkSize = getCount(metaTag) == 1 ? 9 : AppConfig.pageSize;

		// items left up to the end of the chunk

		long a = keyIndex.longValue() - 1;

		int trimIndex = chunkSize;
		if (a % chunkSize != 0) 
		{
			trimIndex = chunkSize - (int) (a % chunkSize);
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream(0x400);

		WbxmlWriter serializer = new WbxmlWriter();
		serializer.start(os, "UTF-8");

		writeClientRequest(serializer, metaTag, searchTitle, conditions, sorts, keyIndex.longValue(), trimIndex);

		serializer.flushOutput();
		serializer.flush();

		return os.toByteArray();
	}

	private byte[] buildSearchRequest(TreeNode node) throws IOException 
	{
		Object[] attributes = node.attributes;

		String metaTag = (String) attributes[0];
		String searchTitle = (String) attributes[1];
		Vector conditions = (Vector) attributes[2];
		Vector listKeys = (Vector) attributes[3];
		String sorts = (String) attributes[4];
		Object[] validationHeaders = (Object[]) attributes[5];

		String cookie = null;
		if (validationHeaders != null) 
		{
			cookie = (String) validationHeaders[3];
		}

		Object[] stateItem = null;
		boolean hasOverride = false;

		if (cachedEntry != null) 
		{
			stateItem = (Object[]) cachedEntry[3];
			hasOverride = Boolean.TRUE.equals(cachedEntry[4]);
		}
		else if (AccountManager.hasState()) 
		{
			stateItem = AccountManager.getState();
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream(0x400);

		WbxmlWriter serializer = new WbxmlWriter();
		serializer.start(os, "UTF-8");

		writeItem(serializer, metaTag, searchTitle, conditions, stateItem, hasOverride, listKeys, sorts, cookie);

		serializer.flushOutput();
		serializer.flush();

		return os.toByteArray();
	}

	private byte[] buildQueryRequest(String metaTag, String searchTitle, Vector conditions) throws IOException 
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream(0x400);

		WbxmlWriter serializer = new WbxmlWriter();
		serializer.start(os, "UTF-8");

		writeHeader(serializer, metaTag, searchTitle, conditions);

		serializer.flushOutput();
		serializer.flush();

		return os.toByteArray();
	}

	private byte[] buildFrontPageRequest() throws IOException 
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream(0x400);

		WbxmlWriter serializer = new WbxmlWriter();
		serializer.start(os, "UTF-8");

		writeHeaders(serializer, 2131, null, null, false);
		serializer.endTag();

		serializer.flushOutput();
		serializer.flush();

		return os.toByteArray();
	}

}
