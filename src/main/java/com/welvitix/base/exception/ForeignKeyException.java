/*
 * Foreign-key exception, plus a helper that turns a database error's message into a Chinese
 * explanation by searching it for known constraint names.
 */
package com.welvitix.base.exception;

import java.sql.SQLException;

/**
 * 外键应用异常
 * 
 *
 */
public class ForeignKeyException extends AppException {
	/**
	 * 带消息和根原因的构造方法
	 * @param msg 信息
	 * @param cause 根原因异常
	 */
	public ForeignKeyException(String msg, Throwable cause) {
		super(msg);
		// The cause is stored in rootCause rather than passed to the superclass constructor.
		this.rootCause=cause;
	}

  public static String getMessage(SQLException e ) 
  {
		// The message must not be null, because indexOf is called on it directly; the first
		// matching name decides the text, and the last branch supplies a generic "cannot delete"
		// message.
		String message = e.getMessage() ;
		// Longer names are tested before their prefixes. FK_dict_disease_rx_dict_disease_model
		// contains FK_dict_disease_rx_dict_disease, so testing the shorter name first would hide
		// the disease-model case. The FK_d_cost_disease pair follows the same rule.
		if ( message.indexOf( "FK_dict_disease_rx_dict_disease_model") >= 0 )
		    return "治疗方案定义中已经引用此种疾病分型, 不能删除" ;
		else if ( message.indexOf( "FK_dict_disease_rx_dict_disease") >= 0 ) 
			return "治疗方案定义中已经引用此种疾病, 不能删除" ;
		else if ( message.indexOf( "FK_d_cost_detail_d_balance" ) >= 0 )
			return "病种成本明细表中已经引用病人结算汇总表中此数据, 不能删除" ;
		else if ( message.indexOf( "FK_d_cost_person_d_balance" ) >= 0 )
			return "个人成本汇总表中已经引用病人结算汇总表中此数据, 不能删除" ;
		else if ( message.indexOf( "FK_d_cost_disease_dict_disease_model" ) >= 0 )
			return "病种成本汇总表中已经引用此种疾病分型, 不能删除" ;
		else if ( message.indexOf( "FK_d_cost_disease_dict_disease" ) >= 0 )
			return "病种成本汇总表中已经引用此种疾病, 不能删除" ; 
		else if ( message.indexOf( "FK_d_cost_disease_dict_acct_dept" ) >= 0 )
			return "病种成本汇总表中已经引用此科室, 不能删除" ;
		else if ( message.indexOf( "FK_d_balance_dict_acct_dept" ) >= 0 )
			return "病人结算汇总表中已经引用此科室, 不能删除" ; 
		else if ( message.indexOf( "FK_st_fix_asset_depr_dict_fix_asset_depr_type" ) >= 0 )
		    return "固定资产折旧的成本数据中已经引用此类型, 不能删除" ;
		else if ( message.indexOf( "FK_b_bonus_dept_dict_acct_dept" ) >= 0 )
		    return "内部分配系统的奖金分配方案中引用此科室代码, 不能删除" ;
		else if ( message.indexOf( "FK_b_dept_data_b_bonus_dept" ) >= 0 )
		    return "科室奖金分配中引用此奖金分配方案, 不能删除" ;
		else if ( message.indexOf( "FK_e_dict_idx_group_e_dict_idx_group" ) >= 0 )
		    return "指标组上级代码不存在" ;
		else return "外键冲突, 不能删除" ;
	}
}
