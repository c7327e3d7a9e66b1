/*
 * Reads accounting subject rows from acct_subj, and reads and writes their cash-type mappings in
 * acct_subj_cash_map, through the JdbcTemplate inherited from JdbcDaoSupport, so a DataSource or
 * template must be set before any call. Every query filters on company, copy and year codes.
 * getAcctSubjInfoByCCAA builds a subject with its auxiliary categories, and both the cash-type
 * lookup and the mapping insert start from it. The lookup then fills one auxiliary item per
 * category from the mapping row. Insert and update bind positional parameters whose order must
 * match their SQL strings.
 */
package com.welvitix.hbos.dao;

import com.welvitix.bean.pojo.AcctSubjInfo;
import com.welvitix.bean.pojo.AuxiliaryAccountCategory;
import com.welvitix.bean.pojo.AuxiliaryAccountItem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * 会计科目信息JDBC DAO的实现类
 * 
 */

public class AcctSubjInfoJdbcDaoImpl extends JdbcDaoSupport implements IAcctSubjInfoDao {
    /**
     * The four basic-list queries share one column list and the filter is_last = 1, differing only
     * in the nature or type condition, so the single processRow in getBasicAcctSubjInfos can read
     * any of them.
     */
    private static final String cashBasicAcctSubjInfosSql = "select acct_subj_code,acct_subj_name,is_check,subj_nature_code from acct_subj "
            + "where comp_code = ? and copy_code = ? and acct_year = ? and is_last = 1 and subj_nature_code = '02'";
    private static final String bankBasicAcctSubjInfosSql = "select acct_subj_code,acct_subj_name,is_check,subj_nature_code from acct_subj "
            + "where comp_code = ? and copy_code = ? and acct_year = ? and is_last = 1 and subj_nature_code = '03'";
    /**
     * Unlike the other three, this query matches on subj_type_code '04' or on a subject code
     * starting with 209, not on subj_nature_code.
     */
    private static final String normalBasicAcctSubjInfosSql = "select acct_subj_code,acct_subj_name,is_check,subj_nature_code from acct_subj "
            + "where comp_code = ? and copy_code = ? and acct_year = ? and is_last = 1 and (subj_type_code = '04' or acct_subj_code like '209%')";
    private static final String accountBasicAcctSubjInfosSql = "select acct_subj_code,acct_subj_name,is_check,subj_nature_code from acct_subj "
            + "where comp_code = ? and copy_code = ? and acct_year = ? and is_last = 1 and (subj_nature_code ='04' or subj_nature_code ='05') ";
    /**
     * Here check_type1 to check_type8 hold category names, while the same-named columns in the
     * mapping table hold item ids.
     */
    private static final String acctSubjInfoByCCAASql = "select acct_subj_name,is_check,subj_nature_code,check_type1,check_type2,check_type3,check_type4,check_type5,check_type6,check_type7,check_type8 "
            + "from acct_subj where comp_code = ? and copy_code = ? and acct_year = ? and acct_subj_code = ?";
    private static final String acctSubjInfoByCashTypeCodeSql = "select summary,check_type1,check_type2,check_type3,check_type4,check_type5,check_type6,check_type7,check_type8 "
            + "from acct_subj_cash_map where comp_code = ? and copy_code = ? and acct_year = ? and acct_subj_code = ? and cash_type_code = ?";
    private static final String acctSubjCodeByCashTypeCodeSql = "select acct_subj_code from acct_subj_cash_map where comp_code = ? and copy_code = ? "
            + "and acct_year = ? and cash_type_code = ?";
    /**
     * Sixteen placeholders, bound in the order that inertCashTypeMapping fills params.
     */
    private static final String inertCashTypeMappingSql = "insert into acct_subj_cash_map (comp_code,copy_code,acct_year,acct_subj_code,"
            + "cash_type_code,summary,is_check,is_special,check_type1,check_type2,check_type3,check_type4,check_type5,check_type6,"
            + "check_type7,check_type8) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Ten SET placeholders come before four WHERE placeholders, and the row is keyed only by
     * cash_type_code within company, copy and year, so this update can change acct_subj_code.
     */
    private static final String updateCashTypeMappingSql = "update acct_subj_cash_map set acct_subj_code = ?,summary = ?,check_type1 = ?,check_type2 = ?,"
            + "check_type3 = ?,check_type4 = ?,check_type5 = ?,check_type6 = ?,check_type7 = ?,check_type8 = ? "
            + "where comp_code = ? and copy_code = ? and acct_year = ? and cash_type_code = ?";

    public Set getBasicAcctSubjInfos(final String comp_code, final String copy_code, final String acct_year,
            int type) {
        // TreeSet orders elements and drops duplicates by AcctSubjInfo's natural ordering, so
        // elements must be Comparable or add throws ClassCastException.
        final Set resultsSet = new TreeSet();
        String sql = null;
        // 0: normal, 1: cash, 3: account, otherwise: bank
        if (type == 0) {
            sql = normalBasicAcctSubjInfosSql;
        } else if (1 == type) {
            sql = cashBasicAcctSubjInfosSql;
        } else if(3 == type){
            sql = accountBasicAcctSubjInfosSql;
        }else {
            sql = bankBasicAcctSubjInfosSql;
        }

        this.getJdbcTemplate().query(sql, new PreparedStatementSetter() {
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, comp_code);
                ps.setString(2, copy_code);
                ps.setString(3, acct_year);
            }
        }, new RowCallbackHandler() {
            public void processRow(ResultSet rs) throws SQLException {
                AcctSubjInfo tmpSubjInfo = new AcctSubjInfo();
                tmpSubjInfo.setComp_code(comp_code);
                tmpSubjInfo.setCopy_code(copy_code);
                tmpSubjInfo.setAcct_year(acct_year);
                tmpSubjInfo.setAcct_subj_code(rs.getString("acct_subj_code"));
                tmpSubjInfo.setAcct_subj_name(rs.getString("acct_subj_name"));
                tmpSubjInfo.setIs_check(rs.getByte("is_check"));
                // is_special is 0 only when subj_nature_code reads as byte 1; for the cash query,
                // filtered on '02', a value read as 2 gives is_special 1.
                tmpSubjInfo.setIs_special((byte)(rs.getByte("subj_nature_code") == 1 ? 0 : 1));
                resultsSet.add(tmpSubjInfo);
            }
        });

        return resultsSet;
    }

    public AcctSubjInfo getAcctSubjInfoByCCAA(final String comp_code, final String copy_code,
            final String acct_year, final String acctSubjCode) {
        // The callback fills result, so if several rows match, later rows overwrite its fields and
        // append more categories.
        final AcctSubjInfo result = new AcctSubjInfo();
        this.getJdbcTemplate().query(acctSubjInfoByCCAASql, new PreparedStatementSetter() {
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, comp_code);
                ps.setString(2, copy_code);
                ps.setString(3, acct_year);
                ps.setString(4, acctSubjCode);
            }
        }, new RowCallbackHandler() {
            public void processRow(ResultSet rs) throws SQLException {
                result.setComp_code(comp_code);
                result.setCopy_code(copy_code);
                result.setAcct_year(acct_year);
                result.setAcct_subj_code(acctSubjCode);
                result.setAcct_subj_name(rs.getString("acct_subj_name"));
                byte is_check = rs.getByte("is_check");
                result.setIs_check(is_check);
                result.setIs_special((byte)(rs.getByte("subj_nature_code") == 1 ? 0 : 1));
                // A subject with is_check 0 gets no categories, so its check_type columns are
                // skipped.
                if(is_check == 0)
                    return;
                AuxiliaryAccountCategory tmpCategory = null;
                for (int i = 1; i <= 8; i++) {
                    String tmpCategoryName = rs.getString("check_type" + i);
                    // The first null or blank name ends the scan, so only a leading run of names
                    // becomes categories: names in check_type1 and check_type2 with check_type3
                    // blank give two categories even if check_type4 is filled.
                    if(tmpCategoryName == null
                            || "".equalsIgnoreCase(tmpCategoryName.trim()))
                        return;
                    tmpCategory = new AuxiliaryAccountCategory();
                    tmpCategory.setComp_code(comp_code);
                    tmpCategory.setCopy_code(copy_code);
                    tmpCategory.setCategoryName(tmpCategoryName);
                    result.getAuxiliaryAccountCategorys().add(tmpCategory);
                }
            }
        });
        // processRow copies comp_code from the argument, so with a non-null comp_code argument a
        // null here means no row matched.
        if (result.getComp_code() == null)
            return null;
        return result;
    }

    public AcctSubjInfo getAcctSubjInfoByCashTypeCode(final String comp_code, final String copy_code,
            final String acct_year, final String acctSubjCode, final String cashTypeCode) {
       // If the subject is missing, acctSubjInfo is null and the method returns null without
       // reading the mapping.
       final AcctSubjInfo acctSubjInfo = getAcctSubjInfoByCCAA(comp_code, copy_code, acct_year, acctSubjCode);
       if (acctSubjInfo == null)
           return null;
       this.getJdbcTemplate().query(acctSubjInfoByCashTypeCodeSql, new PreparedStatementSetter(){
           public void setValues(PreparedStatement ps) throws SQLException {
               ps.setString(1, comp_code);
               ps.setString(2, copy_code);
               ps.setString(3, acct_year);
               ps.setString(4, acctSubjCode);
               ps.setString(5, cashTypeCode);
           }}, new RowCallbackHandler(){
               public void processRow(ResultSet rs) throws SQLException {
                   acctSubjInfo.setCash_type_code(cashTypeCode);
                   acctSubjInfo.setSummary(rs.getString("summary"));
                   // Only as many check_type columns are read as the subject has categories, so
                   // item i lines up with category i; with three categories, check_type1 to
                   // check_type3 become three items, and a null value still yields an item.
                   final int categorySize = acctSubjInfo.getAuxiliaryAccountCategorys().size();
                   if(categorySize == 0)
                       return;
                   AuxiliaryAccountItem tmpItem = null;
                   for(int i=1;i<=categorySize;i++){
                       String tmpItemId = rs.getString("check_type" + i);
                       tmpItem = new AuxiliaryAccountItem();
                       tmpItem.setItemId(tmpItemId);
                       acctSubjInfo.getAuxiliaryAccountItems().add(tmpItem);
                   }
               }});
       // Only processRow sets cash_type_code, so a null here means no mapping row matched, and the
       // bare subject is not returned.
       if(acctSubjInfo.getCash_type_code() == null)
           return null;
       return acctSubjInfo;
    }

    public String getAcctSubjCodeByCashTypeCode(final String comp_code, final String copy_code,
            final String acct_year, String cashTypeCode) {
        // queryForObject throws EmptyResultDataAccessException on zero rows, which becomes null
        // here; more than one matching row still raises an exception.
        try {
            return this.getJdbcTemplate().queryForObject(acctSubjCodeByCashTypeCodeSql,
                    new Object[] { comp_code, copy_code, acct_year, cashTypeCode }, String.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    public void inertCashTypeMapping(String compCode, String copyCode, String acctYear,
            String acctSubjCode, String cashTypeCode, String summary, String[] items) {
        // The subject must exist, because getAcctSubjInfoByCCAA returns null otherwise and
        // getIs_special would throw NullPointerException; the subject's is_check and is_special
        // are copied into the new mapping row.
        final AcctSubjInfo subjInfo = getAcctSubjInfoByCCAA(compCode, copyCode, acctYear, acctSubjCode);
        final byte is_special = subjInfo.getIs_special();
        final byte isCheck = subjInfo.getIs_check();
        final List params = new ArrayList();
        params.add(compCode);
        params.add(copyCode);
        params.add(acctYear);
        params.add(acctSubjCode);
        params.add(cashTypeCode);
        // summary must be non-null because it is trimmed.
        params.add(summary.trim());
        params.add(isCheck);
        params.add(is_special);
        // items needs at least eight entries, one per check_type column; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 1; i <= 8; i++)
            params.add(items[i - 1]);
        this.getJdbcTemplate().update(inertCashTypeMappingSql, params.toArray());
    }

    public void updateCashTypeMapping(String compCode, String copyCode, String acctYear,
            String acctSubjCode, String cashTypeCode, String summary, String[] items) {
        // Parameters go in SET order, then WHERE order. is_check and is_special keep their stored
        // values even when acctSubjCode names a different subject.
        final List params = new ArrayList();
        params.add(acctSubjCode);
        params.add(summary.trim());
        // items has the same eight-entry requirement as in inertCashTypeMapping.
        for (int i = 1; i <= 8; i++)
            params.add(items[i - 1]);
        params.add(compCode);
        params.add(copyCode);
        params.add(acctYear);
        params.add(cashTypeCode);
        this.getJdbcTemplate().update(updateCashTypeMappingSql, params.toArray());
    }
}
