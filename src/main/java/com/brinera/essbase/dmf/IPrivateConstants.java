/*
 * Collects context codes, entity type codes, privilege levels, score instructions and statuses,
 * keyword strings, file suffixes and per-entity lists of item names. Because it extends Pmml and
 * IAccessorTypes, any type that extends or implements it, such as IAxis, also sees the accessor
 * type, mode, role and OLAP names unqualified. All fields are implicitly public static final; the
 * int and String ones are compile-time constants, so their values are copied into the classes that
 * use them.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Pmml;

/**
 * This is the extended interface that holds all globally defined
 * public constants.
 */
public interface IPrivateConstants extends Pmml, IAccessorTypes {

  // Entity context configuration
  public final static int  CONTEXT_TEMPLATE           =0;
  /**
   * Context codes skip 2, so tests should compare against these names rather than assume a dense
   * range from 0 to 5.
   */
  public final static int  CONTEXT_TASK               =1;
  public final static int  CONTEXT_SPEC               =3;
  public final static int  CONTEXT_UNKNOWN            =4;
  public final static int  CONTEXT_ABSTRACT           =5;

  // Types of algorithm, transform, model, session, result & template
  public final static int  ALG_TYPE                   =1;
  /**
   * Entity type codes run from 1 to 10 with no zero. The *_ITEMS arrays below follow the same
   * order. Each begins with the literal "name", except SES_ITEMS, which puts "id" first.
   */
  public final static int  TRS_TYPE                   =2;
  public final static int  MDL_TYPE                   =3;
  public final static int  RES_TYPE                   =4;
  public final static int  SES_TYPE                   =5;
  public final static int  TMP_TYPE                   =6;
  public final static int  MAC_TYPE                   =7;
  public final static int  RAC_TYPE                   =8;
  public final static int  AST_TYPE                   =9;
  public final static int  PMML_TYPE                  =10;

  // Privileges (permissions)
  public final static int  PRIVILEGE_NONE             =0;
  /**
   * Privilege levels run 0 to 3 in the order none, calc, app design, super.
   */
  public final static int  PRIVILEGE_CALC             =1;
  public final static int  PRIVILEGE_APPDESIGN        =2;
  public final static int  PRIVILEGE_SUPER            =3;

  // Optimization behavior (session and instance alter mode)
  public final static int  INSTRUCTION_ORIGINAL_EXIT  =0;
  /**
   * Instruction codes and the score statuses below are separate numbering spaces that both run 0
   * to 3. For example, INSTRUCTION_SCORE_ENTRY and SCORE_STATUS_SCORING are both 1 and cannot be
   * told apart by value alone.
   */
  public final static int  INSTRUCTION_SCORE_ENTRY    =1;
  public final static int  INSTRUCTION_SCORE_EXIT     =2;
  public final static int  INSTRUCTION_KILL_SCORE     =3;

  // Score (instance alter mode) status information
  public final static int  SCORE_STATUS_NONE          =0;
  public final static int  SCORE_STATUS_SCORING       =1;
  public final static int  SCORE_STATUS_WAITING       =2;
  public final static int  SCORE_STATUS_LOADING       =3;

  // Internal keywords
  public final static String  TRANSFORM               ="transform";
  public final static String  ALGORITHM               ="algorithm";
  /**
   * Both repository prefixes end with a dot, so appending a simple class name gives a
   * package-qualified name, e.g. ALGORITHM_REPOSITORY + "X" gives
   * "com.brinera.essbase.algorithms.X".
   */
  public final static String  ALGORITHM_REPOSITORY    ="com.brinera.essbase.algorithms.";
  public final static String  TRANSFORM_REPOSITORY    ="com.brinera.essbase.transforms.";
  public final static String  FUNCTION                ="function";
  public final static String  VECTOR                  ="vector";
  public final static String  VENDOR                  ="vendor";
  public final static String  INFORMATION             ="information";
  public final static String  MODEL_INFO              ="modelInfo";
  public final static String  MODE                    ="mode";
  public final static String  ROLE                    ="role";
  public final static String  PARAMETER               ="parameter";
  public final static String  ACCESSOR                ="accessor";
  public final static String  DOMAIN                  ="domain";
  public final static String  EXPRESSION              ="expression";
  public final static String  MAPPING                 ="mapping";
  public final static String  ASSIGN                  ="assign";
  public final static String  SESSION                 ="session";
  public final static String  SOURCE                  ="source";
  public final static String  TASK                    ="task";
  public final static String  LOG                     ="log";
  public final static String  STATUS                  ="status";
  public final static String  OUTPUT                  ="output";
  public final static String  MODELS                  ="models";
  public final static String  RESULT                  ="result";
  public final static String  RESULTS                 ="results";
  public final static String  QUERY                   ="query";
  public final static String  CLASS                   ="class";
  public final static String  SIGNATURE               ="signature";
  public final static String  OWNER                   ="owner";
  public final static String  SYSTEM                  ="system";
  public final static String  FALSE                   ="false";
  public final static String  TRUE                    ="true";
  public final static String  DISPATCHER              ="!DM_Dispatcher";
  public final static String  INTERNAL                ="internal";
  public final static String  ATTRIBUTE               ="attribute";
  public final static String  MESSAGES                ="messages";
  public final static String  MESSAGE                 ="message";
  public final static String  TIME                    ="time";
  public final static String  CREATED                 ="created";
  public final static String  ANCHOR                  ="anchor";
  public final static String  CONTRACT                ="contract";
  public final static String  ESSBASE_JAVA_HOME       ="essbase.java.home";
  public final static String  TAB                     ="\t";
  public final static String  SETTING                 ="setting";
  public final static String  SUBJECT                 ="subject";
  public final static String  SIZE                    ="size";
  public final static String  DIMENSION               ="dimension";
  public final static String  POSITION                ="position";
  public final static String  DMF                     ="dmf";
  public final static String  APP                     ="app";
  public final static String  PMML                    ="pmml";
  public final static String  TEMP                    ="temp";
  /**
   * These suffixes include their leading dot, so they are appended directly to a base name.
   */
  public final static String  ACS                     =".acs";
  public final static String  VAL                     =".val";
  public final static String  DOT_DATA                =".data";
  public final static String  STO                     =".sto";
  public final static String  XMLA                    =".xmla";
  public final static String  OPEN                    ="open";
  public final static String  PUT                     ="put";
  public final static String  GET                     ="get";
  public final static String  NEXT                    ="next";
  public final static String  DEL                     ="del";
  public final static String  CLOSE                   ="close";
  public final static String  START                   ="start";
  public final static String  DOMAIN_SIZES            ="domain.sizes";
  /**
   * CDATA and BRACES are the opening and closing markers of an XML CDATA section. The section ends
   * at the first "]]>", so wrapped text must not contain that sequence.
   */
  public final static String  CDATA                   ="<![CDATA[";
  public final static String  BRACES                  ="]]>";
  public final static String  DATA                    ="data";
  public final static String  PMML_SUPPORT            ="pmml_support";
  public final static String  _ATTRIBUTES             ="_ATTRIBUTES";
  public final static String  HYPERION = "Example Vendor Inc.";

  // Pmml item group declarations to express item assertion ordering
  // Algorithm
  public final static String[] ALG_ITEMS =
        {"name",FUNCTION,CLASS,VENDOR,INFORMATION,OWNER,CREATED,PMML_SUPPORT};
  // Transform
  public final static String[] TRS_ITEMS =
        {"name",CLASS,VENDOR,INFORMATION,OWNER,CREATED};
  // Model
  public final static String[] MDL_ITEMS =
        {"name",ALGORITHM,SOURCE,INFORMATION,OWNER,CREATED,TIME};
  // Result
  public final static String[] RES_ITEMS =
        {"name",MODEL,TASK,SOURCE,INFORMATION,OWNER,CREATED,TIME};
  // Session
  public final static String[] SES_ITEMS =
        {"id","name",TASK,SOURCE,OWNER,TIME};
  // Template
  public final static String[] TMP_ITEMS =
        {"name",ALGORITHM,TASK,SOURCE,INFORMATION,OWNER,CREATED};
  // Model Accessor
  public final static String[] MAC_ITEMS =
        {"name",INFORMATION};
  // Result Accessor
  public final static String[] RAC_ITEMS =
        {"name",INFORMATION};
  // Assign Accessor
  public final static String[] AST_ITEMS =
        {"name",INFORMATION};
  // Pmml
  public final static String[] PMML_ITEMS =
        {"name"};
}
