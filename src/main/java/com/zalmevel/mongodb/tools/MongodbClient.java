/*
 * Connects to MongoDB only after proving the server accepts writes, then applies migration steps:
 * field updates, index drops and index creation. Each step targets either one collection or the
 * 256 hex-suffixed collections name_00 through name_ff. The public createClient overloads build a
 * percent-encoded connection URL, and the private createClient retries up to five times, checking
 * each client before returning it. The executeSql, indexDrop and createIndex entry points record
 * each failure in execute_sql_err_log and stop early only on a result marked as blocking.
 * queryExistsExecuteFiles and insertExecuteFiles read and write execute_sql_log, so callers can
 * tell which files were already applied.
 */
package com.zalmevel.mongodb.tools;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.UpdateResult;
import com.zalmevel.mongodb.tools.entity.ExecuteResult;
import com.zalmevel.mongodb.tools.entity.ExecuteSqlEntity;
import com.zalmevel.mongodb.tools.entity.IndexDeleteEntity;
import com.zalmevel.mongodb.tools.entity.IndexEntity;
import com.zalmevel.mongodb.tools.utils.FastJsonUtil;
import com.zalmevel.mongodb.tools.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongodbClient {
	private static Logger log = LoggerFactory.getLogger(MongodbClient.class);
	// hex digits used to build the suffixes of sharded collections (name_00 .. name_ff)
	private static String[] CHARS = new String[]{"0","1","2","3",
			"4","5","6","7","8","9","a","b","c","d","e","f"};
	/**
	 * The first format takes user, password, host, port and database in that order; the second
	 * takes a ready address string in place of host:port.
	 */
	private static String URL_FORMMAT = "mongodb://%s:%s@%s:%s/%s";
	private static String MONGODB_URL_FORMMAT = "mongodb://%s:%s@%s/%s";
	/**
	 * Collection names inside the target database, one for files already applied and one for
	 * per-file error records.
	 */
	private static String EXECUTE_LOG = "execute_sql_log";
	private static String EXECUTE_ERROR_LOG ="execute_sql_err_log";
	// special characters that must be percent-encoded inside the connection url
	private static Map<Character,String> CHARS_MAP = new HashMap<Character,String>();
	static {
		CHARS_MAP.put('!', "%21");
		CHARS_MAP.put('@', "%40");
		CHARS_MAP.put('#', "%23");
		CHARS_MAP.put('$', "%24");
		// The '%' entry stops a literal percent in a credential from being read as the start of an
		// escape sequence.
		CHARS_MAP.put('%', "%25");
		CHARS_MAP.put('^', "%5e");
		CHARS_MAP.put('&', "%26");
		CHARS_MAP.put('*', "%2a");
		CHARS_MAP.put('(', "%28");
		CHARS_MAP.put(')', "%29");
		CHARS_MAP.put('+', "%2b");
		CHARS_MAP.put('=', "%3d");
		CHARS_MAP.put(':', "%3a");
		CHARS_MAP.put('/', "%2f");
		CHARS_MAP.put('?', "%3f");
	}
	/**
	 * Proves the client can write by inserting a throwaway document into MongodbInit_test and then
	 * dropping that collection. Any error is printed and rethrown so the retry loop in
	 * createClient sees it; false comes back only when getDatabase yields null.
	 */
	private static boolean check(MongoClient client,String databaseStr) throws Exception {
		MongoDatabase database = client.getDatabase(databaseStr);
		if(null!=database) {
			try {
				Document query = new Document();
				query.put("test", "test");
				MongoCollection<Document> collection = database.getCollection("MongodbInit_test");
				collection.insertOne(query);
				collection.drop();
				return true;
			}catch(Throwable e) {
				e.printStackTrace();
				MongodbInit.println(e.getMessage());
				throw e;
			}
		}
		return false;
	}
	// hides the password of the credentials part so the url can be printed
	private static String maskUrl(String url) {
		if(null==url) {
			return url;
		}
		int start = url.indexOf("://");
		if(start<0) {
			return url;
		}
		int at = url.indexOf('@', start+3);
		int colon = url.indexOf(':', start+3);
		if(at<0||colon<0||colon>at) {
			return url;
		}
		return url.substring(0, colon+1)+"******"+url.substring(at);
	}
	/**
	 * Each of up to five attempts builds a fresh client with 3-second server-selection and connect
	 * timeouts and 60-second reads, and returns it once check succeeds. After the last attempt it
	 * throws, adding the message of the last caught exception if there was one.
	 */
	private static MongoClient createClient(String url,String database) {
		MongoClient client = null;
		Exception exception = null;
		for(int num=5;num>0;num--) {
			ConnectionString connectionString = new ConnectionString(url);
			client = MongoClients.create(MongoClientSettings.builder()
					.applyConnectionString(connectionString)
					.applyToClusterSettings(builder -> builder.serverSelectionTimeout(3L, TimeUnit.SECONDS))
					.applyToSocketSettings(builder -> builder.connectTimeout(3, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS))
					.build(),null);
			
			try {
				if(check(client,database)) {
					return client;
				}else {
					// num counts down from 5, so the printed retry numbers run 5, 4, 3, 2, 1.
					MongodbInit.println(maskUrl(url)+" check failed, retry "+num);
				}
			}catch(Exception e) {
				exception = e;
			}
			// Closing here releases the rejected client's resources, so only a client that passed
			// check leaves the loop.
			client.close();
		}
		if(null!=exception) {
			throw new RuntimeException("can't write data to mongodb "+maskUrl(url)+"  "+exception.getMessage());
		}else {
			throw new RuntimeException("can't write data to mongodb "+maskUrl(url));
		}
	}
	/**
	 * Percent-encodes only the characters in CHARS_MAP. For example,
	 * "p@ss!" becomes "p%40ss%21". Because '%' is mapped too, an already encoded "%40" turns into
	 * "%2540". Null comes back as null.
	 */
	private static String buildString(String str) {
		if(null==str) {
			return str;
		}
		char[] chars = str.toCharArray();
		StringBuilder sb = new StringBuilder();
		for(char ch : chars) {
			if(CHARS_MAP.containsKey(ch)) {
				sb.append(CHARS_MAP.get(ch));
			}else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	public static ExecuteResult<MongoClient> createClient(String host, String port,String user,String password,String database,String addrs,String urlParam) throws Exception {
		// A non-empty addrs takes precedence, and host and port are then not used at all.
		if(!StringUtils.isEmpty(addrs)) {
			return createClient(addrs,user,password,database,urlParam);
		}
		String url="";
		try {
			 // Only user, password and database go through buildString; host, port and urlParam
			 // are inserted as given. A null user, password or host throws from trim, and the
			 // catch below turns that into a failed result.
			 url = String.format(URL_FORMMAT, buildString(user.trim()), buildString(password.trim()),host.trim(), port,buildString(database));
			if(!StringUtils.isEmpty(urlParam)) {
				url = url+"?"+urlParam;
			}
			MongodbInit.println(maskUrl(url));
			// The private createClient throws when all retries fail, and the catch below turns
			// that into a failed ExecuteResult carrying the masked URL.
			MongoClient client = createClient(url, database);
			if(null!=client) {
				return new ExecuteResult<MongoClient>(true,"").setData(client);
			}else {
				return ExecuteResult.failed("create mongodb client failed:"+maskUrl(url));
			}
		}catch(Exception e) {
			e.printStackTrace();
			MongodbInit.println(e.getMessage());
			return ExecuteResult.failed("url:"+maskUrl(url)+e.getMessage());
		}
	}
	/**
	 * Works like the host/port overload but puts addrs verbatim between '@' and '/', so it must
	 * already be a valid host list for a MongoDB URL.
	 */
	public static ExecuteResult<MongoClient> createClient(String addrs,String user,String password,String database,String urlParam) {
		String url="";
		try {
			 url = String.format(MONGODB_URL_FORMMAT, buildString(user.trim()), buildString(password.trim()),addrs, buildString(database));
			if(!StringUtils.isEmpty(urlParam)) {
				url = url+"?"+urlParam;
			}
			MongodbInit.println(maskUrl(url));
			MongoClient client = createClient(url, database);
			if(null!=client) {
				return new ExecuteResult<MongoClient>(true,"").setData(client);
			}else {
				return ExecuteResult.failed("create mongodb client failed:"+maskUrl(url));
			}
		}catch(Exception e) {
			e.printStackTrace();
			MongodbInit.println(e.getMessage());
			return ExecuteResult.failed("url:"+maskUrl(url)+e.getMessage());
		}
	}
	public static boolean queryExistsExecuteFiles(MongoClient client,String databaseName,String file) {
		MongoDatabase database = client.getDatabase(databaseName);
		if(null==database) {
			return false;
		}
		MongoCollection<Document> table = database.getCollection(EXECUTE_LOG);
		// True when execute_sql_log holds at least one entry for this file name, which lets a
		// caller skip a file already applied.
		return table.countDocuments(Filters.eq("fileName", file))>0;
	}
	public static void insertExecuteFiles(MongoClient client,String databaseName,String file) {
		MongoDatabase database = client.getDatabase(databaseName);
		if(null==database) {
			return;
		}
		MongoCollection<Document> table = database.getCollection(EXECUTE_LOG);
		// Counting first means repeated calls for the same file name add no second log entry.
		long count = table.countDocuments(Filters.eq("fileName", file));
		if(count<1) {
			Document document = new Document();
			document.put("fileName", file);
			document.put("date", new Date());
			table.insertOne(document);
		}
	}
	public static void insertExecuteErrorFiles(MongoClient client,String databaseName,String file,String errorMsg) {
		MongoDatabase database = client.getDatabase(databaseName);
		if(null==database) {
			return;
		}
		MongoCollection<Document> table = database.getCollection(EXECUTE_ERROR_LOG);
		// Only the first error per file name is stored, so later failures of the same file,
		// including those on other shard collections, add nothing to the log.
		long count = table.countDocuments(Filters.eq("fileName", file));
		if(count<1) {
			Document document = new Document();
			document.put("fileName", file);
			document.put("date", new Date());
			document.put("errorMsg", errorMsg);
			table.insertOne(document);
		}
	}
	public static ExecuteResult executeSql(MongoClient client, String databaseName,ExecuteSqlEntity executeSql,String fileName) {
		MongoDatabase database = client.getDatabase(databaseName);
		if(null==database) {
			return ExecuteResult.failed("database is not exists");
		}
		// A table number of 1 or less addresses the plain collection; any larger number addresses
		// all 256 suffixed collections, so 4 and 200 behave the same.
		if(executeSql.getTableNum()<=1) {
			MongoCollection<Document> table = database.getCollection(executeSql.getCollName());
			ExecuteResult er = executeSql(table, executeSql.getCollName(), executeSql);
			if(!er.isResult()) {
				insertExecuteErrorFiles(client, databaseName, fileName, er.getMsg()+" : "+FastJsonUtil.objecToString(executeSql));
				if(er.isBlock()) {
					return er;
				}
			}
		}else {
			for(String ch1:CHARS) {
				for(String ch2:CHARS) {
					// Example: collection "user" with ch1 "0" and ch2 "a" gives "user_0a"; the two
					// loops of 16 give 256 names.
					String tableName = executeSql.getCollName()+"_"+ch1+ch2;
					MongoCollection<Document> table = database.getCollection(tableName);
					ExecuteResult er = executeSql(table, tableName, executeSql);
					if(!er.isResult()) {
						insertExecuteErrorFiles(client, databaseName, fileName, er.getMsg()+" : "+FastJsonUtil.objecToString(executeSql));
						if(er.isBlock()) {
							return er;
						}
					}
				}
			}
		}
		return ExecuteResult.SUCCESS;
	}
	/**
	 * Parses executeSql as a JSON object and turns every top-level key into a $set, so
	 * {"a":1,"b":"x"} becomes combine(set a=1, set b="x"). A missing or empty selectSql leaves an
	 * empty filter that matches every document, and updateMany then changes them all.
	 */
	private static ExecuteResult executeSql(MongoCollection<Document> table,String tablename, ExecuteSqlEntity executeSql) {
		try {
			if(null==executeSql.getExecuteSql()||executeSql.getExecuteSql().trim().length()==0) {
				return ExecuteResult.failed(" not exists executeSql");
			}
			JSONObject json= FastJsonUtil.textToJSONObject(executeSql.getExecuteSql());
			if(null==json||json.size()==0) {
				return ExecuteResult.failed(" not exists executeSql");
			}
			List<Bson> list = new ArrayList<Bson>(json.size());
			// Nested objects are set as whole values, so {"p":{"q":1}} replaces the entire field p
			// instead of only p.q.
			json.forEach((k,v)->list.add(Updates.set(k, v)));
			Bson update = Updates.combine(list);
			
			Document select = new Document();
			if(null!=executeSql.getSelectSql()) {
				json = FastJsonUtil.textToJSONObject(executeSql.getSelectSql());
				if(null!=json) {
					select.putAll(json);
				}
			}
			UpdateOptions options = new UpdateOptions();
			// With upsert on and no document matching, updateMany inserts one document built from
			// the filter's equality fields plus the $set fields.
			if(executeSql.isUpsert()) {
				options.upsert(executeSql.isUpsert());
			}
			UpdateResult result = table.updateMany(select, update, options);
			log.info("executeSql table={}  param=  {}  result =  {}",tablename,FastJsonUtil.objecToString(executeSql),FastJsonUtil.objecToString(result));
			MongodbInit.println("executeSql table="+tablename+"  param=  "+FastJsonUtil.objecToString(executeSql)+"  result =  "+FastJsonUtil.objecToString(result));
			return ExecuteResult.SUCCESS;
		} catch(Exception e) {
			log.error("executeSql  failed table="+tablename+"  param=  "+FastJsonUtil.objecToString(executeSql),e);
			MongodbInit.println( "executeSql  failed table="+tablename+"  param=  "+FastJsonUtil.objecToString(executeSql)+"   "+exceptionToString(e));
			return ExecuteResult.failed("executeSql  failed table="+tablename+"  param=  "+FastJsonUtil.objecToString(executeSql)+" : "+ exceptionToString(e));
		}
	}
	/**
	 * Keeps the first 200 characters of the stack trace so error messages logged and stored per
	 * file stay short.
	 */
	private static String exceptionToString(Exception e) {
        StringWriter write =  new StringWriter();
        PrintWriter pr =  new  PrintWriter(write);
        e.printStackTrace(pr);
        String str= write.toString();
        if(str.length()>200) {
    		return str.substring(0, 200);
    	}else {
    		return str;
    	}
	}
	
	/**
	 * Uses the same walk as executeSql: either the plain collection or all 256 suffixed ones,
	 * logging failures and returning early only on a blocking result.
	 */
	public static ExecuteResult indexDrop(MongoClient client, String databaseName,IndexDeleteEntity index,String fileName) {
		MongoDatabase database = client.getDatabase(databaseName);
		if(null==database) {
			ExecuteResult.failed("database is not exists").setBlock(true);
		}
		if(index.getTableNum()<=1) {
			MongoCollection<Document> table = database.getCollection(index.getCollName());
			ExecuteResult er = dropIndex(table, index.getCollName(), index);
			if(!er.isResult()) {
				insertExecuteErrorFiles(client, databaseName, fileName, er.getMsg()+" : "+FastJsonUtil.objecToString(index));
				if(er.isBlock()) {
					return er;
				}
			}
		}else {
			for(String ch1:CHARS) {
				for(String ch2:CHARS) {
					String tableName = index.getCollName()+"_"+ch1+ch2;
					MongoCollection<Document> table = database.getCollection(tableName);
					ExecuteResult er = dropIndex(table, tableName, index);
					if(!er.isResult()) {
						insertExecuteErrorFiles(client, databaseName, fileName, er.getMsg()+" : "+FastJsonUtil.objecToString(index));
						if(er.isBlock()) {
							return er;
						}
					}
				}
			}
		}
		return ExecuteResult.SUCCESS;
	}
	
	private static ExecuteResult dropIndex(MongoCollection<Document> table,String tableName,IndexDeleteEntity index) {
		try {
			// Both name lists are lowercased and trimmed, so " Idx_A" in the input matches a
			// server index named "idx_a".
			Set<String> retainIndexNames = null!=index.getRetainIndexNames()?index.getRetainIndexNames().stream().map(name->name.toLowerCase().trim()).collect(Collectors.toSet()):(new HashSet<>(0));
			Set<String> indexNames = null!=index.getIndexNames()?index.getIndexNames().stream().map(name->name.toLowerCase().trim()).collect(Collectors.toSet()):(new HashSet<>(0));
			ListIndexesIterable<Document> indexes = table.listIndexes();
			MongoCursor<Document> cursor = indexes.iterator();
			while(cursor.hasNext()) {
				Document i = cursor.next();
				String indexName = i.getString("name").toLowerCase().trim();
				// Names starting with an underscore, including the mandatory _id_ index, are never
				// dropped.
				if(indexName.startsWith("_")) {
					continue;
				}
				// Example: indexes {_id_, a_1, b_1} with indexNames empty and retain {a_1} drop
				// only b_1; with indexNames {a_1, b_1} and the same retain set, the result is the
				// same. Retention always wins over the drop list.
				if(indexNames.isEmpty()) {
					if(!retainIndexNames.contains(indexName)) {
						log.info("dropIndex table= {}  index=  {}  ",tableName,indexName);
						MongodbInit.println("dropIndex table ="+tableName+" index = "+indexName);
						// Dropping uses the server's own name, because the lowercased copy might
						// not match an index with uppercase letters.
						table.dropIndex(i.getString("name"));
					}
				}else {
					if(indexNames.contains(indexName)&&!retainIndexNames.contains(indexName)) {
						log.info("dropIndex table=  {}  index=  {}  ",tableName,indexName);
						MongodbInit.println("dropIndex table ="+tableName+" index = "+indexName);
						table.dropIndex(i.getString("name"));
					}
				}
			}
		}catch(Exception e) {
			log.error("dropIndex failed table="+tableName+"  index=   "+FastJsonUtil.objecToString(index), e);
			return  ExecuteResult.failed("dropIndex failed  : "+exceptionToString(e));
		}
		return ExecuteResult.SUCCESS;
	}
	
	public static ExecuteResult createIndex(MongoClient client, String databaseName,IndexEntity index,String fileName) {
		MongoDatabase database = client.getDatabase(databaseName);
		if(null==database) {
			// A null database gives a blocking failure here, so the caller stops at once.
			return ExecuteResult.failed("database is not exists").setBlock(true);
		}
		if(index.getTableNum()<=1) {
			MongoCollection<Document> table = database.getCollection(index.getCollName());
			ExecuteResult er = createIndex(table, index.getCollName(), index);
			if(!er.isResult()) {
				insertExecuteErrorFiles(client, databaseName, fileName, er.getMsg()+" : "+FastJsonUtil.objecToString(index));
				if(er.isBlock()) {
					return er;
				}
			}
		}else {
			for(String ch1:CHARS) {
				for(String ch2:CHARS) {
					String tableName = index.getCollName()+"_"+ch1+ch2;
					MongoCollection<Document> table = database.getCollection(tableName);
					ExecuteResult er = createIndex(table, tableName, index);
					if(!er.isResult()) {
						insertExecuteErrorFiles(client, databaseName, fileName, er.getMsg()+" : "+FastJsonUtil.objecToString(index));
						if(er.isBlock()) {
							return er;
						}
					}
				}
			}
		}
		return ExecuteResult.SUCCESS;
	}
	/**
	 * An index whose name already exists counts as success without comparing its keys or options.
	 * Otherwise the docs JSON becomes the key document, existsData may seed a row, and the index
	 * is built unique as configured, non-sparse and in the background.
	 */
	private static ExecuteResult createIndex(MongoCollection<Document> table,String tableName,IndexEntity index) {
		try {
			if(null==table) {
				return ExecuteResult.failed("table is not exists").setBlock(true);
			}
			ListIndexesIterable<Document> indexes = table.listIndexes();
			MongoCursor<Document> cursor = indexes.iterator();
			while(cursor.hasNext()) {
				Document i = cursor.next();
				String indexName = i.getString("name");
				// The server name is trimmed but the configured name is not, and case is ignored,
				// so "IDX_A " on the server matches "idx_a".
				if(indexName.trim().equalsIgnoreCase(index.getIndexName())) {
					return ExecuteResult.SUCCESS;
				}
			}
			JSONObject json = FastJsonUtil.textToJSONObject(index.getDocs());
			// If docs does not parse to an object, nothing is created and the step still reports
			// success.
			if(null!=json) {
				Document doc = new Document();
				json.forEach((k,v)->doc.put(k, v));
				existsData(table,tableName,index);
				IndexOptions ind = new IndexOptions().unique(index.isUnique()).name(index.getIndexName()).sparse(false).background(true);
				try {
					log.debug("createIndex table = {} index ={}",tableName,ind.getName());
					MongodbInit.println("createIndex table ="+tableName+" index = "+ind.getName());
					table.createIndex(doc, ind);
					
				} catch(Exception e) {
					// A failed build of a unique index marked blocking returns a blocking failure.
					// In any other case the same createIndex call is tried once more, and a second
					// exception reaches the outer catch as a non-blocking-by-this-code failed
					// result.
					if(index.isUnique()&&index.isBlock()) {
						return ExecuteResult.failed("createIndex table = "+tableName+" indexName= "+index.getIndexName()+" failed, 联系人工处理").setBlock(true);
					}
					log.debug(" createIndex table = {} index ={}",tableName,ind.getName());
					MongodbInit.println("createIndex table ="+tableName+" index = "+ind.getName());
					table.createIndex(doc, ind);
				}
			}
		} catch(Exception e) {
			log.error( "createIndex "+tableName+" result "+index.getIndexName()+" failed",e);
			return ExecuteResult.failed( "createIndex "+tableName+" result "+index.getIndexName()+" failed  : "+ exceptionToString(e));
		}
		return ExecuteResult.SUCCESS;
	}
	/**
	 * If selectSql parses and at least one document matches it, the method returns without
	 * writing. Otherwise the initSql fields are added on top of any selectSql fields already in
	 * query and one document is inserted.
	 */
	private static void existsData(MongoCollection<Document> table,String tableName,IndexEntity index) {
		Document query = new Document();
		if(null!=index.getSelectSql()&&index.getSelectSql().trim().length()>0) {
			JSONObject json = FastJsonUtil.textToJSONObject(index.getSelectSql());
			if(null!=json) {
				for(Map.Entry<String, Object> entry:json.entrySet()) {
					query.put(entry.getKey(), entry.getValue());
				}
				long count = table.countDocuments(query);
				if(count>0) {
					return;
				}
			}
		}
		// Example: selectSql {"k":1} with no match and initSql {"v":2} inserts {k:1, v:2}; a key
		// present in both takes the initSql value, because put replaces it. Without a selectSql, a
		// document is inserted each time this point is reached.
		if(null!=index.getInitSql()&&index.getInitSql().length()>0) {
			JSONObject json = FastJsonUtil.textToJSONObject(index.getInitSql());
			if(null!=json) {
				for(Map.Entry<String, Object> entry:json.entrySet()) {
					query.put(entry.getKey(), entry.getValue());
				}
				table.insertOne(query);
			}
		}
	}
}
