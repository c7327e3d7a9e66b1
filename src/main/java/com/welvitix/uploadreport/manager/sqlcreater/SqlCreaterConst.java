package com.welvitix.uploadreport.manager.sqlcreater;

import com.welvitix.uploadreport.client.util.SaClientProperties;

/**
 * 
 * SqlCreaterConst 
 * 功能:参数存取类
 */
public class SqlCreaterConst {
	
	// / <summary>
	// / 配置常量
	// / </summary>
	// / <summary>
	// / 工资情况 标识
	// / </summary>
	public final static String	KEY_WAGE =SaClientProperties.getProperty("keywage");
	// / <summary>
	// / 设备投资标识
	// / </summary>
	public final static String		KEY_EQUI=SaClientProperties.getProperty("keyequi");;
	// / <summary>
	// / 投资计划预算
	// / </summary>
	public final  static String	KEY_BUDGET=SaClientProperties.getProperty("keybudget");;
	// / <summary>
	// / 物业报修 标识
	// / </summary>
	public final  static String	KEY_LEECHDOM=SaClientProperties.getProperty("keyleechdom");
	// / <summary>
	// / 物料管理 标识
	// / </summary>
	public final   static String	KEY_MATERIAL=SaClientProperties.getProperty("keymaterial");
	// / <summary>
	// / 财务总账数据 标识
	// / </summary>
	public final   static String	KEY_ACCT=SaClientProperties.getProperty("keyacct");
	// / <summary>
	// / 内部往来报表 标识
	// / </summary>
	public final  static String KEY_ACCT_REP="acctRep";

	/**
	 * 结果集信息
	 */
	public static final int TYPE_INFO_RESULT = 0;
	/**
	 * 基本信息
	 */
	public static final int TYPE_INFO_BASE = 1;
	/**
	 * sql请求语句
	 */
	public static final int TYPE_INFO_SQL = 2;

	/**
	 * 删除
	 */
	public static final int DEL_YES = 1;

	// / 主键field定义
	// / <summary>
	// / 参与对比的主键 -年月
	// / </summary>
	public final  static String		PK_YEAR_MONTH="year_month";
	// / <summary>
	// / 院系代码
	// / </summary>
	public final  static String		PK_DIS_CODE="dis_code";
	// / <summary>
	// / 部门代码
	// / </summary>
	public final  static String		PK_DEPT_CODE = "dept_code";
	// / <summary>
	// / 模块代码
	// / </summary>
	public final  static String		PK_MOD_CODE=	"mod_code";
	// / <summary>
	// / 购买单位代码
	// / </summary>
	public final static String		PK_COMP_CODE="comp_code";
	// / <summary>
	// / 购买单位代码
	// / </summary>
	public final static String		PK_COPY_CODE="copy_code";
	// / <summary>
	// / 关联报表代码
	// / </summary>
	public final  static String		PK_REPORT_CODE=	"report_code";
	// / <summary>
	// / 自定义科目代码-会计取数
	// / </summary>
	public final static String		PK_SELF_TYPE_CODE="self_type_code";
	// / <summary>
	// / 关联科目代码
	// / </summary>
	public final  static String			PK_COMP_SUBJ_CODE=	"comp_subj_code";
	// / <summary>
	// / 会计年
	// / </summary>
	public final  static String		PK_ACCT_YEAR="acct_year";
	public final static String	PK_DATA_PERIOD="data_period";
	// / 设备管理
	// / <summary>
	// / 入帐年_月
	// / </summary>
	public  final static String	PK_ASSET_YEAR_MONTH="asset_year_month";
	// / <summary>
	// / 字符串型
	// / </summary>
	public final static String		TYPE_STRING="String";
	// / <summary>
	// / 整型
	// / </summary>
	public final static String	TYPE_INT="int";
	// / <summary>
	// / 十进制型
	// / </summary>
	public final static String	TYPE_DECIMAL="decimal";
	// / <summary>
	// / 时间型
	// / </summary>
	public final static String	TYPE_DATA="Data";
	// / <summary>
	// / 日期时间型
	// / </summary>
	public  final static String	TYPE_DATATIME="DataTime";
	// / <summary>
	// / 浮点型
	// / </summary>
	public  final static String	TYPE_FLOAT="float";

	// 过滤器
	/**
	 * XML文档
	 */
	public final static String	FILTER_XML  = ".xml";

	// 根据枚举给出返回值
	/**
	 * xml验证成功
	 */
	public final static int	VALIDATE_OK = 0 ;
	/**
	 * 验证失败
	 */
	public final static int	VALIDATE_FALE=1;
	
	/**
	 * 上传成功
	 */
	public final static int	UPLOAD_OK= 2;
	/**
	 * 上传失败
	 */
	public final static int	ERROR_UPLOAD= 3;
	/**
	 * 拒绝执行当前任务
	 */
	public final static int	REFUSE_REPORT=4;
	/**
	 * 解析 xml 错误
	 */
	public final static int	ERROR_PARSERXML=5;
	/**
	 * 创建sql 错误
	 */
	public final static int	ERROR_CREATESQL=6;
	/**
	 * 插入数据库错误
	 */
	public final static int	ERROR_INSERTDB=7;
	/**
	 * 替换参数错误
	 */
	public final static int	ERROR_REPLACE_PARAMETER=8;
	/**
	 * 无报表
	 */
	public final static int	ERROR_NO_REPORT=9;
	/**
	 * 其他错误
	 */
	public final static int	ERROR_UNKONW=-1;
	/**
	 * 失败
	 */
	public final static int	FAILING=-1;
	/**
	 * 成功
	 */
	public final static int	SUCCESS=1;
}
