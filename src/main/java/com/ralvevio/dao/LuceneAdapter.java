/*
 * Maps a named table onto a Lucene index directory and offers map-based writes, deletes and
 * searches on it. Writes turn a Map into a Document field by field through the getField overloads,
 * which decide whether a field is only stored or also indexed as one exact term; each write opens,
 * optimizes and closes its own IndexWriter. Searches AND their terms together and return each hit
 * as a map of stored field names to string values, using exact TermQuery matches in select and
 * WildcardQuery matches in selectPage. Search errors are swallowed and give empty or partial
 * results, while write and delete errors become RuntimeException.
 */
package com.ralvevio.dao;

import com.ralvevio.core.ResultPage;
import com.ralvevio.util.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.LockObtainFailedException;

public class LuceneAdapter {
	public static final String ID = "id";
	
	private String table;
	
	public LuceneAdapter(String table) {
		this.table = table;
	}
	
	public String getTableDir(){
		// With store.dir unset, table "listings" on Unix resolves to
		// resources/userdata/store/listings.
		String indexDir = Config.getInstance().getProperty("store.dir", "resources/userdata") +
		System.getProperty("file.separator") +
		"store" + System.getProperty("file.separator") +	table ;
		return indexDir;
	}
	
	public void add(Map<String, Object> map){
		Document doc  = getDocument(map);
		try{
			// Each call opens its own writer and the index allows one write lock at a time, so a
			// write overlapping another fails here and surfaces as the RuntimeException below.
			IndexWriter writer = getIndexWriter();
			try{
				writer.addDocument(doc);
				writer.optimize();
				writer.close();
			}catch(Exception ex){
				// Rolling back drops the failed write and releases the write lock.
				writer.rollback();
				throw ex;
			}
		}catch(Exception e){
			throw new RuntimeException("Writer Failed.");
		}
	}
	
	public void update(String id,String value,Map<String, Object> map){
		Document doc  = getDocument(map);
		Term term = new Term(id, value);
		try{
			IndexWriter writer = getIndexWriter();
			try{
				// updateDocument deletes every document holding the term and adds doc, so with a
				// unique id it either replaces or inserts.
				writer.updateDocument(term, doc);
				writer.optimize();
				writer.close();
			}catch(Exception ex){
				// Closing would write the delete of a failed update; rolling back keeps the stored
				// document and releases the write lock.
				writer.rollback();
				throw ex;
			}
		}catch(Exception e){
			throw new RuntimeException("Writer Failed.");
		}
	}
	
	public void remove(String id ,String value){
		Term term = new Term(id, value);
		try{
			IndexReader reader = getIndexReader();
			try{
				// Deletes made through a reader are written when it closes, which the finally
				// block does even after a failure.
				reader.deleteDocuments(term);
			}finally{
				reader.close();
			}
		}catch(Exception e){
			throw new RuntimeException("Store Delete Failed.");
		}
	}
	
	public List<Map<String,String>> select(String field,String value){
		Term[] terms = {new Term(field,value)};
		return select(terms);
	}
	
	public List<Map<String,String>> select(String[][] values){
		if(null == values){
			return new ArrayList<Map<String,String>>();
		}
		// Each row is {field, value}; an empty array adds no clause to the query, so nothing
		// matches.
		Term[] terms = new Term[values.length];
		for(int i=0,l=terms.length ; i<l ; i++){
			terms[i] = new Term(values[i][0],values[i][1]);
		}
		return select(terms);
	}
	
	public List<Map<String,String>> select(Term[] terms){
		
		final List<Map<String,String>> result =  
			new ArrayList<Map<String,String>>();
		
		String indexDir = getTableDir();
		
		try{
			final IndexSearcher searcher = new IndexSearcher(indexDir);
			try{
				BooleanQuery query = new BooleanQuery();
				for(Term term : terms){
					// Every term must equal the stored value exactly; fields stored with Index.NO
					// have no terms, so a term on them finds nothing.
					query.add(new TermQuery(term), BooleanClause.Occur.MUST);
				}
			
				searcher.search(query, new HitCollector(){
					@Override
					public void collect(int docnum, float score) {
						// A document that fails to load is skipped, and a failure opening the
						// searcher, such as a missing index, leaves the list empty.
						try{
							Map<String, String> docMap = new HashMap<String, String> ();
							Document doc = searcher.doc(docnum);
							List<Field> fields =  doc.getFields();
							for(Field field:fields){
								docMap.put(field.name(),field.stringValue());
							}
							result.add(docMap);
						}catch(Exception e){
						}
					}
				});
			}finally{
				searcher.close();
			}
		}catch(Exception e){
		}
		return result;
	}



	public ResultPage selectPage(String field,String value,
			int start ,int count ,String sortfield,boolean descending ){
		
		Term[] terms = {new Term(field,value)};
		return selectPage(terms, start, count, sortfield, descending);
	}
	
	public ResultPage selectPage(String[][] values, 
			int start ,int count ,String sortfield,boolean descending){
		
		if(null == values){
			return new ResultPage(new ArrayList<Map<String,String>>(),0);
		}
		Term[] terms = new Term[values.length];
		for(int i=0,l=terms.length ; i<l ; i++){
			terms[i] = new Term(values[i][0],values[i][1]);
		}
		return selectPage(terms, start, count, sortfield, descending);
	}
	
	public ResultPage selectPage(Term[] terms, 
			int start ,int count ,String sortfield,boolean descending ){
		
		final List<Map<String,String>> result =  
			new ArrayList<Map<String,String>>();
		
		String indexDir = getTableDir();
		
		int totalHits = 0;
		// start is 1-based. For start 11 and count 10, first is 10, the search asks for the top 20
		// hits and the loop copies hits[10] to hits[19]; with only 15 hits it copies hits[10] to
		// hits[14]. A start of 0 makes the first index -1, whose exception is swallowed, so the
		// page has no rows.
		int first = start-1;
		
		try{
			final IndexSearcher searcher = new IndexSearcher(indexDir);
			try{
				BooleanQuery query = new BooleanQuery();
				for(Term term : terms){
					// Wildcard matching lets values carry * and ?, unlike the exact terms in
					// select.
					query.add(new WildcardQuery(term), BooleanClause.Occur.MUST);
				}
			
				TopDocs docs = null;
				if(null == sortfield){
					docs= searcher.search(query, null, first + count);
				}else{
					Sort sort = new Sort(sortfield,descending);
					docs = searcher.search(query, null, first + count , sort);
				}
			
				// totalHits counts every match, not only those on this page.
				totalHits = docs.totalHits;
			
				ScoreDoc[] hits =  docs.scoreDocs;
				int matches = hits.length;
			
				for( int i = first ; i<matches ; i++ ){
					Map<String, String> docMap = new HashMap<String, String> ();
					Document doc = searcher.doc(hits[i].doc);
					List<Field> fields =  doc.getFields();
					for(Field field:fields){
						docMap.put(field.name(),field.stringValue());
					}
					result.add(docMap);
				}
			}finally{
				searcher.close();
			}
		}catch(Exception e){
		}
		
		return new ResultPage(result,totalHits,start,count);
	}
	
	
	private IndexWriter getIndexWriter() throws CorruptIndexException, LockObtainFailedException, IOException{
		String indexDir = getTableDir();
		Analyzer analyzer = new WhitespaceAnalyzer(); 
		IndexWriter writer = new IndexWriter(indexDir,analyzer,IndexWriter.MaxFieldLength.LIMITED);
		return writer;
	}

	private IndexReader getIndexReader() throws CorruptIndexException, LockObtainFailedException, IOException{
		String indexDir = getTableDir();
		IndexReader reader = IndexReader.open(indexDir);
		return reader;
	}
	
	private Document getDocument(Map<String, Object> map){
		Document doc = new Document();
		Set<Entry<String, Object>> entries = map.entrySet();
		for(Entry<String, Object> entry:entries){
			doc.add(getField(entry.getKey(),entry.getValue()));
		}
		return doc;
	}
	
	/**
	 * String and Object[] values produce a field as they are, any other value from its text; null
	 * gives null.
	 */
	private Field getField(String key,Object value){
		Field f = null;
		if(value instanceof String){
			f = getField(key,(String)value);
		}else if(value instanceof Object[]){
			f = getField(key,(Object[])value);
		}else if(value != null){
			f = getField(key,value.toString());
		}
		return f;
	}
	
	// values[0] holds the field value, values[1] whether the field is searchable
	private Field getField(String key,Object[] values){
		String value = null;
		boolean isSearchable = false;
		// An empty array gives a null value that is not searchable; a non-String first element or
		// non-Boolean second element throws ClassCastException.
		if(values.length>0){
			value = (String)values[0];
			if(values.length>1){
				isSearchable = (Boolean) values[1];
			}
		}
		return getField(key,value,isSearchable);
	}
	
	private Field getField(String key,String value){
		boolean isSearchable = false;
		// Among plain Strings only the id is indexed, so a "group" value, for example, is stored
		// but cannot be searched.
		if(ID.equals(key)){
			isSearchable = true;
		}
		return getField(key,value,isSearchable);
	}
	
	private Field getField(String key,String value,boolean isSearchable ){
		Field f = null;
		if(isSearchable){
			// NOT_ANALYZED_NO_NORMS keeps the whole value as one term, so the WhitespaceAnalyzer
			// never splits it and queries must give the exact value; Index.NO below keeps a field
			// for reading back only.
			f = new Field(key,value,Field.Store.YES,Field.Index.NOT_ANALYZED_NO_NORMS);
		}else{
			f = new Field(key,value,Field.Store.YES,Field.Index.NO);
		}
		return f;
	}
	
	/**
	 * Counts every hit but keeps only documents whose internal document number lies in [start,
	 * start + count), which is not the hit rank: with start 5 and count 3 it keeps matching
	 * documents 5, 6 and 7 however many hits come before them.
	 */
	private class PageCollector extends HitCollector {

		private List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		private IndexSearcher searcher = null;

		private int totalHits = 0;
		private int start = 0;
		private int count = 0;
		
		public PageCollector(IndexSearcher searcher,int start ,int count){
			this.start = start ;
			this.count = count ;
			this.searcher = searcher;
		}
		
		public void collect(int docnum, float score) {
			
			totalHits++;

			if (docnum < start || docnum >= start + count) {
				return;
			}
			
			try{
				
				Map<String, String> docMap = new HashMap<String, String> ();
				Document doc = searcher.doc(docnum);
				List<Field> fields =  doc.getFields();
				for(Field field:fields){
					docMap.put(field.name(),field.stringValue());
				}
				result.add(docMap);
			}catch(Exception e){
			}
			
		}

		public List<Map<String, String>> getResult() {
			return result;
		}
		
		public int getTotalHits(){
			return totalHits;
		}
		
	}	
	
	
}
