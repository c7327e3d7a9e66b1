/*
 * Builds Transact-SQL text that counts rows already matching an imported record, so an enclosing
 * script can flag key-word and uniqueness clashes before an insert or update. Each method reads
 * the record from col_array, where each entry is a comma-separated descriptor whose sixth part is
 * the value, and turns selected fields into equality conditions scoped by comp_code and copy_code.
 * The Sysemp variants compare fields by their own columns, while the OtherTable variants compare
 * employee keys as empid=@empid. The text assumes the enclosing script declares the variables it
 * reads and sets, such as @count and the check flags.
 */
package com.welvitix.hbos.hr;

/**
 * Holds no state: each call works only on the buffers and arrays passed in, and the caller joins
 * the returned pieces into one script.
 */
public class DataImport {
	
	//SQL字符串常量中的单引号
	private static String esc(String value){
		// Doubles each single quote so the value can sit inside a quoted literal; for example
		// O'Neil becomes O''Neil.
		return value.replace("'","''");
	}
	
	//systemp的AddKeyword
	public StringBuffer getInsertKeyWordSqlOfSysemp(StringBuffer sqlKeyWord, String table_id,
			String[] key_word_array, String[] col_array){
		// Clears the caller's buffer in place and returns that same object, so anything the caller
		// had put in sqlKeyWord is lost.
		sqlKeyWord=sqlKeyWord.delete(0, sqlKeyWord.length());
		sqlKeyWord.append("\n   select @count=count(*) from "+table_id+" where 1=1 ");
		// Key fields drive the outer loop, so conditions follow key_word_array order; a key with
		// no matching column in col_array adds no condition.
		for(int j=0;j<key_word_array.length;j++){
			for(int l=0;l<col_array.length;l++){
				// Each descriptor splits as number, field id, kind, code id, not-null flag, value,
				// and only indexes 1, 2, 3 and 5 are used.
				String[] field_array=col_array[l].split(",");
				String col_number=field_array[0];
				String field_id=field_array[1];
				String field_kind=field_array[2];
				String code_id=field_array[3];
				String field_nonull_flag=field_array[4];
				String value=field_array[5];
				
				// The literal text "null" stands for no value and is compared as an empty string.
				if(value.equals("null")){
					value="";
				}
				if(key_word_array[j].equals(field_id)){
					// Style 120 renders a datetime as yyyy-mm-dd hh:mi:ss, and varchar(10) keeps
					// only yyyy-mm-dd, so the time part is ignored and the value must be in that
					// date form.
					if(field_kind.equals("日期型")){
						sqlKeyWord.append(" and convert(varchar(10),"+field_id+",120)='"+esc(value)+"' ");
					}
					else{
						if(code_id.equals("null")){
							sqlKeyWord.append(" and convert(varchar(100),"+field_id+")='"+esc(value)+"' ");
						}
						else{
							// A field with a code id is matched on its companion column, which has
							// "_cn" appended to the field id, so the value here is compared with
							// that column's text.
							sqlKeyWord.append(" and convert(varchar(100),"+field_id+"_cn)='"+esc(value)+"' ");
						}
						
					}
					// Stops at the first column whose id matches, so a duplicate id later in
					// col_array is never used.
					break;
				}
			}
		}
		/***加入主键/唯一值公司机构字段值***/
		for(int l=0;l<col_array.length;l++){
			// Every record is scoped to its company and account codes even when they are not key
			// fields; these values are used as given, so "null" stays the literal text null.
			String[] field_array=col_array[l].split(",");
			String field_id=field_array[1];
			String value=field_array[5];
			if(field_id.equals("comp_code")){
				sqlKeyWord.append(" and comp_code='"+esc(value)+"' ");
			}
			else if(field_id.equals("copy_code")){
				sqlKeyWord.append(" and copy_code='"+esc(value)+"' ");
			}
		}
		
		// The flag is only raised to 1 here and never reset, so it marks whether any earlier check
		// in the same script found a match.
		sqlKeyWord.append("\n   if(@count>0)  ");
		sqlKeyWord.append("\n   begin  ");
		sqlKeyWord.append("\n      set @checkKeyWordCount=1  ");
		sqlKeyWord.append("\n   end  ");
		
		return sqlKeyWord;
	}
	
	//systemp的AddUnique
	public StringBuffer getInsertUniqueSqlOfSysemp(String[] unique_field_array, StringBuffer sqlUnique, 
			String table_id, String[] col_array, StringBuffer sql1){
		// Emits one count statement per unique group and appends each to sql1; sqlUnique serves
		// only as scratch space and is cleared at the start of every group.
		for(int j=0;j<unique_field_array.length;j++){
			/***重置唯一性语句***/
			sqlUnique=sqlUnique.delete(0, sqlUnique.length());
			sqlUnique.append("\n   select @count=count(*) from "+table_id+" where 1=1 ");
			
			// A group names its fields joined by hyphens, for example "id_card-emp_name" gives two
			// conditions that must both match.
			String[] tempUniqueArray=unique_field_array[j].split("-");
			for(int k=0;k<tempUniqueArray.length;k++){
				for(int l=0;l<col_array.length;l++){
					String[] field_array=col_array[l].split(",");
					String col_number=field_array[0];
					String field_id=field_array[1];
					String field_kind=field_array[2];
					String code_id=field_array[3];
					String field_nonull_flag=field_array[4];
					String value=field_array[5];
					
					if(value.equals("null")){
						value="";
					}
					if(field_id.equals(tempUniqueArray[k])){
						if(field_kind.equals("日期型")){
							sqlUnique.append(" and convert(varchar(10),"+field_id+",120)='"+esc(value)+"' ");
						}
						else{
								// Unlike the key-word check, unique checks always compare the
								// field's own column, even when it has a code id.
								sqlUnique.append(" and convert(varchar(100),"+field_id+")='"+esc(value)+"' ");
						
						}
						break;
					}
				}
			}
			
			/***加入主键/唯一值公司机构字段值***/
			for(int l=0;l<col_array.length;l++){
				String[] field_array=col_array[l].split(",");
				String field_id=field_array[1];
				String value=field_array[5];
				if(field_id.equals("comp_code")){
					sqlUnique.append(" and comp_code='"+esc(value)+"' ");
				}
				else if(field_id.equals("copy_code")){
					sqlUnique.append(" and copy_code='"+esc(value)+"' ");
				}
			}
			
			sqlUnique.append("\n   if(@count>0)  ");
			sqlUnique.append("\n   begin  ");
			sqlUnique.append("\n      set @checkUniqueCount=1  ");
			sqlUnique.append("\n   end  ");
			// sql1 keeps growing across groups and calls, so it holds every group's statement in
			// order when returned.
			sql1.append(sqlUnique);
		}
		
		return sql1;
	}
	
	
	//非sysemp的tableAddKeyword
	public StringBuffer getInsertKeyWordSqlOfOtherTable(StringBuffer sqlKeyWord, String table_id,
			String[] key_word_array, String[] col_array){
		// Same as the Sysemp key-word builder except for keys that name the employee code.
		sqlKeyWord=sqlKeyWord.delete(0, sqlKeyWord.length());
		sqlKeyWord.append("\n   select @count=count(*) from "+table_id+" where 1=1 ");
		for(int j=0;j<key_word_array.length;j++){
			// Matches by substring, so any key whose name contains emp_code is checked against the
			// @empid variable rather than against a value from col_array.
			if(key_word_array[j].indexOf("emp_code")>-1){
				sqlKeyWord.append(" and empid=@empid ");
			}
			else{
				for(int l=0;l<col_array.length;l++){
					String[] field_array=col_array[l].split(",");
					String col_number=field_array[0];
					String field_id=field_array[1];
					String field_kind=field_array[2];
					String code_id=field_array[3];
					String field_nonull_flag=field_array[4];
					String value=field_array[5];
					
					if(value.equals("null")){
						value="";
					}
					if(key_word_array[j].equals(field_id)){
						if(field_kind.equals("日期型")){
							sqlKeyWord.append(" and convert(varchar(10),"+field_id+",120)='"+esc(value)+"' ");
						}
						else{
							if(code_id.equals("null")){
								sqlKeyWord.append(" and convert(varchar(100),"+field_id+")='"+esc(value)+"' ");
							}
							else{
								sqlKeyWord.append(" and convert(varchar(100),"+field_id+"_cn)='"+esc(value)+"' ");
							}
							
						}
						break;
					}
				}
			}
		}
		/***加入主键/唯一值公司机构字段值***/
		for(int l=0;l<col_array.length;l++){
			String[] field_array=col_array[l].split(",");
			String field_id=field_array[1];
			String value=field_array[5];
			if(field_id.equals("comp_code")){
				sqlKeyWord.append(" and comp_code='"+esc(value)+"' ");
			}
			else if(field_id.equals("copy_code")){
				sqlKeyWord.append(" and copy_code='"+esc(value)+"' ");
			}
		}
		sqlKeyWord.append("\n   if(@count>0)  ");
		sqlKeyWord.append("\n   begin  ");
		sqlKeyWord.append("\n      set @checkKeyWordCount=1  ");
		sqlKeyWord.append("\n   end  ");
		
		return sqlKeyWord;
	}
	
	
	//非sysemp的tableAddUnique
	public StringBuffer getInsertUniqueSqlOfOtherTable(String[] unique_field_array, 
			StringBuffer sqlUnique, String table_id, String[] col_array, StringBuffer sql1){
		
		// Same as the Sysemp unique builder except that a group part named empid is checked
		// against @empid.
		for(int j=0;j<unique_field_array.length;j++){
			/***重置唯一性语句***/
			sqlUnique=sqlUnique.delete(0, sqlUnique.length());
			sqlUnique.append("\n   select @count=count(*) from "+table_id+" where 1=1 ");
			
			String[] tempUniqueArray=unique_field_array[j].split("-");
			for(int k=0;k<tempUniqueArray.length;k++){
				// Here the test is exact equality with "empid", not the substring test used for
				// key words.
				if(!tempUniqueArray[k].equals("empid")){
					for(int l=0;l<col_array.length;l++){
						String[] field_array=col_array[l].split(",");
						String col_number=field_array[0];
						String field_id=field_array[1];
						String field_kind=field_array[2];
						String code_id=field_array[3];
						String field_nonull_flag=field_array[4];
						String value=field_array[5];
						
						if(value.equals("null")){
							value="";
						}
						if(field_id.equals(tempUniqueArray[k])){
							if(field_kind.equals("日期型")){
								sqlUnique.append(" and convert(varchar(10),"+field_id+",120)='"+esc(value)+"' ");
							}
							else{
									sqlUnique.append(" and convert(varchar(100),"+field_id+")='"+esc(value)+"' ");
							
							}
							break;
						}
					}
				}
				else{
					// The empid condition takes its value from @empid at run time.
					sqlUnique.append(" and empid=@empid ");
				}
			}
			
			/***加入主键/唯一值公司机构字段值***/
			for(int l=0;l<col_array.length;l++){
				String[] field_array=col_array[l].split(",");
				String field_id=field_array[1];
				String value=field_array[5];
				if(field_id.equals("comp_code")){
					sqlUnique.append(" and comp_code='"+esc(value)+"' ");
				}
				else if(field_id.equals("copy_code")){
					sqlUnique.append(" and copy_code='"+esc(value)+"' ");
				}
			}
			
			sqlUnique.append("\n   if(@count>0)  ");
			sqlUnique.append("\n   begin  ");
			sqlUnique.append("\n      set @checkUniqueCount=1  ");
			sqlUnique.append("\n   end  ");
			sql1.append(sqlUnique);
		}
		
		return sql1;
	}
	
	
	//systemp的UpdateKeyword
	public String getUpdateKeyWordSqlOfSysemp(StringBuffer sql1,StringBuffer sql2,
			StringBuffer sqlKeyWord,String table_id,String[] key_word_array,String[] col_array){
		// Produces two parallel outputs: count conditions in sqlKeyWord, later appended to sql1,
		// and in sql2 statements that add the same conditions as text to the variable @sql1.
		sqlKeyWord=sqlKeyWord.delete(0, sqlKeyWord.length());
		sqlKeyWord.append("\n   select @count=count(*) from "+table_id+" where 1=1 ");
		for(int j=0;j<key_word_array.length;j++){
			for(int l=0;l<col_array.length;l++){
				String[] field_array=col_array[l].split(",");
				String col_number=field_array[0];
				String field_id=field_array[1];
				String field_kind=field_array[2];
				String code_id=field_array[3];
				String field_nonull_flag=field_array[4];
				String value=field_array[5];
				
				if(value.equals("null")){
					value="";
				}
				if(key_word_array[j].equals(field_id)){
					if(field_kind.equals("日期型")){
						sqlKeyWord.append(" and convert(varchar(10),"+field_id+",120)='"+esc(value)+"' ");
						// The value is escaped twice because it ends up inside a quoted literal
						// inside a quoted literal; O'Neil becomes O''''Neil here, the assignment
						// yields ='O''Neil' in @sql1, and running that text compares with O'Neil.
						sql2.append("\n            set @sql1 = @sql1 + ' and convert(varchar(10),"+field_id+",120)=''"+esc(esc(value))+"'''  ");
						sql2.append("\n              ");
					}
					else{
						if(code_id.equals("null")){
							sqlKeyWord.append(" and convert(varchar(100),"+field_id+")='"+esc(value)+"' ");
							sql2.append("\n            set @sql1 = @sql1 + ' and convert(varchar(100),"+field_id+")=''"+esc(esc(value))+"'''  ");
							sql2.append("\n              ");
						}
						else{
							sqlKeyWord.append(" and convert(varchar(100),"+field_id+"_cn)='"+esc(value)+"' ");
							sql2.append("\n            set @sql1 = @sql1 + ' and convert(varchar(100),"+field_id+"_cn)=''"+esc(esc(value))+"'''  ");
							sql2.append("\n              ");
						}
						
					}
					break;
				}
			}
		}
		/***加入主键/唯一值公司机构字段值***/
		for(int l=0;l<col_array.length;l++){
			String[] field_array=col_array[l].split(",");
			String field_id=field_array[1];
			String value=field_array[5];
			if(field_id.equals("comp_code")){
				sqlKeyWord.append(" and comp_code='"+esc(value)+"' ");
				sql2.append("\n            set @sql1 = @sql1 + ' and comp_code=''"+esc(esc(value))+"'''  ");
			}
			else if(field_id.equals("copy_code")){
				sqlKeyWord.append(" and copy_code='"+esc(value)+"' ");
				sql2.append("\n            set @sql1 = @sql1 + ' and copy_code=''"+esc(esc(value))+"'''  ");
			}
		}
		
		
		// Records how many rows the key matched, but only while no earlier check has stored a
		// count of 2 or more; for example counts of 1 then 3 leave the flag at 3, and a later
		// count of 1 keeps it at 3.
		sqlKeyWord.append("\n   if(@checkKeyWordCount<2)  ");
		sqlKeyWord.append("\n   begin  ");
		sqlKeyWord.append("\n      if(@count=1)  ");
		sqlKeyWord.append("\n      begin  ");
		sqlKeyWord.append("\n         set @checkKeyWordCount=1  ");
		sqlKeyWord.append("\n      end  ");
		sqlKeyWord.append("\n      if(@count>1)  ");
		sqlKeyWord.append("\n      begin  ");
		sqlKeyWord.append("\n         set @checkKeyWordCount=@count  ");
		sqlKeyWord.append("\n      end  ");
		sqlKeyWord.append("\n   end  ");
		
		
		// Unlike the insert builders, the key-word text is appended to the caller's sql1 rather
		// than returned alone.
		sql1.append(sqlKeyWord);
		
		// The caller must split the result on "####": the part before it is the count script, the
		// part after it is the @sql1 assignments.
		return sql1.toString()+"####"+sql2.toString();
	}
	
	
	//systemp的UpdateUnique
	public StringBuffer getUpdateUniqueSqlOfSysemp(String[] unique_field_array,String[] key_word_array, 
			StringBuffer sqlUnique, String table_id, String[] col_array, StringBuffer sql1){
		// Same counts as the insert unique builder plus a clause that leaves out the record being
		// updated, which is taken to be the row sharing all its key-word values.
		for(int j=0;j<unique_field_array.length;j++){
			/***重置唯一性语句***/
			sqlUnique=sqlUnique.delete(0, sqlUnique.length());
			sqlUnique.append("\n   select @count=count(*) from "+table_id+" where 1=1 ");
			
			String[] tempUniqueArray=unique_field_array[j].split("-");
			for(int k=0;k<tempUniqueArray.length;k++){
				for(int l=0;l<col_array.length;l++){
					String[] field_array=col_array[l].split(",");
					String col_number=field_array[0];
					String field_id=field_array[1];
					String field_kind=field_array[2];
					String code_id=field_array[3];
					String field_nonull_flag=field_array[4];
					String value=field_array[5];
					
					if(value.equals("null")){
						value="";
					}
					if(field_id.equals(tempUniqueArray[k])){
						if(field_kind.equals("日期型")){
							sqlUnique.append(" and convert(varchar(10),"+field_id+",120)='"+esc(value)+"' ");
						}
						else{
								sqlUnique.append(" and convert(varchar(100),"+field_id+")='"+esc(value)+"' ");
						
						}
						break;
					}
				}
			}
			
			/***加入主键/唯一值公司机构字段值***/
			for(int l=0;l<col_array.length;l++){
				String[] field_array=col_array[l].split(",");
				String field_id=field_array[1];
				String value=field_array[5];
				if(field_id.equals("comp_code")){
					sqlUnique.append(" and comp_code='"+esc(value)+"' ");
				}
				else if(field_id.equals("copy_code")){
					sqlUnique.append(" and copy_code='"+esc(value)+"' ");
				}
			}
			
			// 因为是修改的功能，所以必须水平找到一个记录，除去自身外，非唯一性属性相同的
			String tempUniqueStr="";
			// Builds an OR list of "differs from this record" tests over the key-word fields, so a
			// row counts only if it differs in at least one of them.
			for(int u=0;u<key_word_array.length;u++){
				for(int l=0;l<col_array.length;l++){
					String[] field_array=col_array[l].split(",");
					String field_id=field_array[1];
					String field_kind=field_array[2];
					String value=field_array[5];
					if(value.equals("null")){
						value="";
					}
					if(field_id.equals(key_word_array[u])){
						if(field_kind.equals("日期型")){
							tempUniqueStr+=" or convert(varchar(10),"+field_id+",120)<>'"+esc(value)+"' ";
						}
						else{
							// Chooses the "_cn" column for coded fields, as the key-word builders
							// do, so the exclusion matches the same column the key lookup used.
							tempUniqueStr+=" or convert(varchar(100),"+field_id+(field_array[3].equals("null")?"":"_cn")+")<>'"+esc(value)+"' ";
						}
						break;
					}
				}
			}
			
			/***加入主键/唯一值公司机构字段值***/
			for(int l=0;l<col_array.length;l++){
				String[] field_array=col_array[l].split(",");
				String field_id=field_array[1];
				String value=field_array[5];
				if(field_id.equals("comp_code")){
					tempUniqueStr+=" or comp_code<>'"+esc(value)+"' ";
				}
				else if(field_id.equals("copy_code")){
					tempUniqueStr+=" or copy_code<>'"+esc(value)+"' ";
				}
			}
			
			// The false seed 1<>1 lets every test start with "or"; for example key emp_code=E01
			// and comp_code=01 give "and ( 1<>1 or convert(varchar(100),emp_code)<>'E01' or
			// comp_code<>'01' )", while an empty list leaves "and ( 1<>1 )" and makes @count zero.
			sqlUnique.append(" and ( 1<>1 ");
			sqlUnique.append(tempUniqueStr);
			sqlUnique.append(" ) ");
			
			
			sqlUnique.append("\n   if(@count>0)  ");
			sqlUnique.append("\n   begin  ");
			sqlUnique.append("\n      set @checkUniqueCount=1  ");
			sqlUnique.append("\n   end  ");
			sql1.append(sqlUnique);
		}
		
		return sql1;
	}
	
	
	//非systemp的UpdateKeyword
	public String getUpdateKeyWordSqlOfOtherTable(StringBuffer sql1,StringBuffer sql2,
			StringBuffer sqlKeyWord, String table_id, String[] key_word_array, String[] col_array){
		
		// Same as the Sysemp update key-word builder except for keys that name the employee code.
		sqlKeyWord=sqlKeyWord.delete(0, sqlKeyWord.length());
		sqlKeyWord.append("\n   select @count=count(*) from "+table_id+" where 1=1 ");
		for(int j=0;j<key_word_array.length;j++){
			if(key_word_array[j].indexOf("emp_code")>-1){
				sqlKeyWord.append(" and empid=@empid ");
				// @empid is converted to text when the assignment runs, so its value is added to
				// @sql1 unquoted.
				sql2.append("\n            set @sql1 = @sql1 + ' and empid=' + convert(varchar(100),@empid)  ");
				sql2.append("\n              ");
			}
			else{
				for(int l=0;l<col_array.length;l++){
					String[] field_array=col_array[l].split(",");
					String col_number=field_array[0];
					String field_id=field_array[1];
					String field_kind=field_array[2];
					String code_id=field_array[3];
					String field_nonull_flag=field_array[4];
					String value=field_array[5];
					
					if(value.equals("null")){
						value="";
					}
					if(key_word_array[j].equals(field_id)){
						if(field_kind.equals("日期型")){
							sqlKeyWord.append(" and convert(varchar(10),"+field_id+",120)='"+esc(value)+"' ");
							sql2.append("\n            set @sql1 = @sql1 + ' and convert(varchar(10),"+field_id+",120)=''"+esc(esc(value))+"'''  ");
							sql2.append("\n              ");
						}
						else{
							if(code_id.equals("null")){
								sqlKeyWord.append(" and convert(varchar(100),"+field_id+")='"+esc(value)+"' ");
								sql2.append("\n            set @sql1 = @sql1 + ' and convert(varchar(100),"+field_id+")=''"+esc(esc(value))+"''' ");
								sql2.append("\n              ");
							}
							else{
								sqlKeyWord.append(" and convert(varchar(100),"+field_id+"_cn)='"+esc(value)+"' ");
								sql2.append("\n            set @sql1 = @sql1 + ' and convert(varchar(100),"+field_id+"_cn)=''"+esc(esc(value))+"''' ");
								sql2.append("\n              ");
							}
						}
						break;
					}
				}
			}
		}
		
		/***加入主键/唯一值公司机构字段值***/
		for(int l=0;l<col_array.length;l++){
			String[] field_array=col_array[l].split(",");
			String field_id=field_array[1];
			String value=field_array[5];
			if(field_id.equals("comp_code")){
				sqlKeyWord.append(" and comp_code='"+esc(value)+"' ");
				sql2.append("\n            set @sql1 = @sql1 + ' and comp_code=''"+esc(esc(value))+"'''  ");
			}
			else if(field_id.equals("copy_code")){
				sqlKeyWord.append(" and copy_code='"+esc(value)+"' ");
				sql2.append("\n            set @sql1 = @sql1 + ' and copy_code=''"+esc(esc(value))+"'''  ");
			}
		}
		
		sqlKeyWord.append("\n   if(@checkKeyWordCount<2)  ");
		sqlKeyWord.append("\n   begin  ");
		sqlKeyWord.append("\n      if(@count=1)  ");
		sqlKeyWord.append("\n      begin  ");
		sqlKeyWord.append("\n         set @checkKeyWordCount=1  ");
		sqlKeyWord.append("\n      end  ");
		sqlKeyWord.append("\n      if(@count>1)  ");
		sqlKeyWord.append("\n      begin  ");
		sqlKeyWord.append("\n         set @checkKeyWordCount=@count  ");
		sqlKeyWord.append("\n      end  ");
		sqlKeyWord.append("\n   end  ");
		
		
		sql1.append(sqlKeyWord);
		
		return sql1.toString()+"####"+sql2.toString();
	}
	
	
	//非systemp的UpdateUnique
	public StringBuffer getUpdateUniqueSqlOfOtherTable(String[] unique_field_array,String[] key_word_array,
			StringBuffer sqlUnique, String table_id, String[] col_array, StringBuffer sql1){
		
		// Same as the Sysemp update unique builder except that empid parts and employee-code keys
		// are compared with @empid.
		for(int j=0;j<unique_field_array.length;j++){
			/***重置唯一性语句***/
			sqlUnique=sqlUnique.delete(0, sqlUnique.length());
			sqlUnique.append("\n   select @count=count(*) from "+table_id+" where 1=1 ");
			
			String[] tempUniqueArray=unique_field_array[j].split("-");
			for(int k=0;k<tempUniqueArray.length;k++){
				if(!tempUniqueArray[k].equals("empid")){
					for(int l=0;l<col_array.length;l++){
						String[] field_array=col_array[l].split(",");
						String col_number=field_array[0];
						String field_id=field_array[1];
						String field_kind=field_array[2];
						String code_id=field_array[3];
						String field_nonull_flag=field_array[4];
						String value=field_array[5];
						
						if(value.equals("null")){
							value="";
						}
						if(field_id.equals(tempUniqueArray[k])){
							if(field_kind.equals("日期型")){
								sqlUnique.append(" and convert(varchar(10),"+field_id+",120)='"+esc(value)+"' ");
							}
							else{
								sqlUnique.append(" and convert(varchar(100),"+field_id+")='"+esc(value)+"' ");
							}
							break;
						}
					}
				}
				else{
					// The group's empid part is compared with the @empid variable, not with a
					// value from col_array.
					sqlUnique.append(" and empid=@empid ");
				}
			}
			
			/***加入主键/唯一值公司机构字段值***/
			for(int l=0;l<col_array.length;l++){
				String[] field_array=col_array[l].split(",");
				String field_id=field_array[1];
				String value=field_array[5];
				if(field_id.equals("comp_code")){
					sqlUnique.append(" and comp_code='"+esc(value)+"' ");
				}
				else if(field_id.equals("copy_code")){
					sqlUnique.append(" and copy_code='"+esc(value)+"' ");
				}
			}
			
			// 因为是修改的功能，所以必须水平找到一个记录，除去自身外，非唯一性属性相同的
			String tempUniqueStr="";
			for(int u=0;u<key_word_array.length;u++){
				// Uses the same substring test as the key-word builders, so the exclusion test for
				// the employee-code key is empid<>@empid.
				if(key_word_array[u].indexOf("emp_code")>-1){
					tempUniqueStr+=" or empid<>@empid ";
				}
				else{
					for(int l=0;l<col_array.length;l++){
						String[] field_array=col_array[l].split(",");
						String field_id=field_array[1];
						String field_kind=field_array[2];
						String value=field_array[5];
						if(value.equals("null")){
							value="";
						}
						if(field_id.equals(key_word_array[u])){
							if(field_kind.equals("日期型")){
								tempUniqueStr+=" or convert(varchar(10),"+field_id+",120)<>'"+esc(value)+"' ";
							}
							else{
									// A coded key field is compared through its "_cn" column,
									// matching the column the key-word lookup used.
									tempUniqueStr+=" or convert(varchar(100),"+field_id+(field_array[3].equals("null")?"":"_cn")+")<>'"+esc(value)+"' ";
							}
							break;
						}
					}
				}
			}
			
			/***加入主键/唯一值公司机构字段值***/
			for(int l=0;l<col_array.length;l++){
				String[] field_array=col_array[l].split(",");
				String field_id=field_array[1];
				String value=field_array[5];
				if(field_id.equals("comp_code")){
					tempUniqueStr+=" or comp_code<>'"+esc(value)+"' ";
				}
				else if(field_id.equals("copy_code")){
					tempUniqueStr+=" or copy_code<>'"+esc(value)+"' ";
				}
			}
			
			// As in the Sysemp version, the false seed means a row counts only if it differs from
			// the record in at least one key field, company code or account code.
			sqlUnique.append(" and ( 1<>1 ");
			sqlUnique.append(tempUniqueStr);
			sqlUnique.append(" ) ");
			
			sqlUnique.append("\n   if(@count>0)  ");
			sqlUnique.append("\n   begin  ");
			sqlUnique.append("\n      set @checkUniqueCount=1  ");
			sqlUnique.append("\n   end  ");
			// Each group's statement is appended in turn, and sql1 is returned with all of them.
			sql1.append(sqlUnique);
		}
		
		return sql1;
	}
	
	
	
}
