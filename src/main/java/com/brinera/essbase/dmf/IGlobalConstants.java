/*
 * Defines the numeric return codes that Dispatcher exceptions carry. Each code is AD_MSG_BASE_CFW
 * plus AD_MSG_DMF_OFFSET plus a small per-error offset, and the offsets fall into bands by
 * subject: algorithms, models, results, templates, sessions, tasks, logs and files, transforms,
 * and PMML. Within this interface no two codes share an offset, though declaration order does not
 * follow offset order. Interface fields are implicitly public, static and final, and these are
 * compile-time constants, so the compiler copies their values into each class that uses them;
 * after a value changes, those classes must be recompiled.
 */
package com.brinera.essbase.dmf;

/**
 * This is the interface that holds all globally defined constants.
 * Static data members must be defined as constants to ensure safe access.
 */
public interface IGlobalConstants {

  // Return codes for Dispatcher exceptions
  public final static int AD_MSG_BASE_CFW = 1200000;
  public final static int AD_MSG_DMF_OFFSET = 3000;
  /**
   * The base every code adds to: 1200000 + 3000 = 1203000, so ALGORITHM_NAME_EXISTS is 1203000 + 8
   * = 1203008.
   */
  public final static int AD_MSG_BASE_DMF = AD_MSG_BASE_CFW + AD_MSG_DMF_OFFSET;
  public final static int ALGORITHM_NAME_EXISTS = AD_MSG_BASE_DMF + 8;
  /**
   * Algorithm codes use offsets 1 to 10, plus 161 and 178 outside that band; this one is 1203161.
   */
  public final static int ALGORITHM_NAME_INVALID = AD_MSG_BASE_DMF + 161;  
  public final static int ALGORITHM_BUILT_IN = AD_MSG_BASE_DMF + 10;
  public final static int ALGORITHM_CLASS_NOT_ALGORITHM = AD_MSG_BASE_DMF + 5;
  public final static int ALGORITHM_CLASS_NOT_FOUND = AD_MSG_BASE_DMF + 4;
  public final static int ALGORITHM_INVALID_PRIVILEGES = AD_MSG_BASE_DMF + 7;
  public final static int ALGORITHM_INVALID_REGISTRY_FORMAT = AD_MSG_BASE_DMF + 2;
  public final static int ALGORITHM_INVALID_SIGNATURE = AD_MSG_BASE_DMF + 6;
  public final static int ALGORITHM_NAME_NOT_FOUND = AD_MSG_BASE_DMF + 9;
  public final static int ALGORITHM_REGISTRY_FILE_ERROR = AD_MSG_BASE_DMF + 3;
  public final static int ALGORITHM_REGISTRY_NOT_FOUND = AD_MSG_BASE_DMF + 1;
  public final static int ALGORITHM_EXCEPTION = AD_MSG_BASE_DMF + 178;
  /**
   * Model codes use offsets 11 to 16, plus 169 for MODEL_NAME_INVALID (1203169).
   */
  public final static int MODEL_CUBE_NOT_FOUND = AD_MSG_BASE_DMF + 11;
  public final static int MODEL_FILE_ERROR = AD_MSG_BASE_DMF + 13;
  public final static int MODEL_INVALID_FORMAT = AD_MSG_BASE_DMF + 12;
  public final static int MODEL_INVALID_PRIVILEGES = AD_MSG_BASE_DMF + 14;
  public final static int MODEL_NAME_NOT_FOUND = AD_MSG_BASE_DMF + 15;
  public final static int MODEL_NAME_INVALID = AD_MSG_BASE_DMF + 169;
  public final static int MODEL_QUERY_FAILED = AD_MSG_BASE_DMF + 16;
  /**
   * Result codes use offsets 20 to 25, plus 172.
   */
  public final static int RESULT_CUBE_NOT_FOUND = AD_MSG_BASE_DMF + 20;
  public final static int RESULT_FILE_ERROR = AD_MSG_BASE_DMF + 22;
  public final static int RESULT_INVALID_FORMAT = AD_MSG_BASE_DMF + 21;
  public final static int RESULT_INVALID_PRIVILEGES = AD_MSG_BASE_DMF + 23;
  public final static int RESULT_NAME_NOT_FOUND = AD_MSG_BASE_DMF + 24;
  public final static int RESULT_NAME_INVALID = AD_MSG_BASE_DMF + 172;  
  public final static int RESULT_QUERY_FAILED = AD_MSG_BASE_DMF + 25;
  /**
   * Template codes use offsets 30 to 34, plus 171.
   */
  public final static int TEMPLATE_FILE_ERROR = AD_MSG_BASE_DMF + 32;
  public final static int TEMPLATE_INVALID_FORMAT = AD_MSG_BASE_DMF + 31;
  public final static int TEMPLATE_INVALID_PRIVILEGES = AD_MSG_BASE_DMF + 33;
  public final static int TEMPLATE_NAME_EXISTS = AD_MSG_BASE_DMF + 34;
  public final static int TEMPLATE_NAME_NOT_FOUND = AD_MSG_BASE_DMF + 30;
  public final static int TEMPLATE_NAME_INVALID = AD_MSG_BASE_DMF + 171;  
  /**
   * Session codes fill 40 to 45 and 50 to 79 with no gaps, plus 167, 168, 173 and 174 outside
   * those ranges.
   */
  public final static int SESSION_ACCESSOR_NAME_NOT_FOUND = AD_MSG_BASE_DMF + 60;
  public final static int SESSION_ALREADY_FINISHED = AD_MSG_BASE_DMF + 174;
  public final static int SESSION_APPLY_FAILED = AD_MSG_BASE_DMF + 65;
  public final static int SESSION_BUILD_FAILED = AD_MSG_BASE_DMF + 64;
  public final static int SESSION_COLLISION = AD_MSG_BASE_DMF + 77;
  public final static int SESSION_CREATE_SESSION_FAILED = AD_MSG_BASE_DMF + 62;
  public final static int SESSION_DEPLOYED = AD_MSG_BASE_DMF + 52;
  public final static int SESSION_DEPLOYING = AD_MSG_BASE_DMF + 51;
  public final static int SESSION_DOMAIN_ARRAY_SIZE_MISMATCH = AD_MSG_BASE_DMF + 75;
  public final static int SESSION_DOMAIN_AXES_SIZE_MISMATCH = AD_MSG_BASE_DMF + 71;
  public final static int SESSION_DOMAIN_FIXED_SIZE_MISMATCH = AD_MSG_BASE_DMF + 70;
  public final static int SESSION_DOMAIN_NAME_NOT_FOUND = AD_MSG_BASE_DMF + 61;
  public final static int SESSION_DOMAIN_OPERATION_FAILED = AD_MSG_BASE_DMF + 173;
  public final static int SESSION_DOMAIN_POSITION_INVALID = AD_MSG_BASE_DMF + 72;
  public final static int SESSION_DOMAIN_SIZE_UNKNOWN = AD_MSG_BASE_DMF + 74;
  public final static int SESSION_DOMAIN_MISSING = AD_MSG_BASE_DMF + 168;  
  public final static int SESSION_ACCESSOR_INVALID_FORMAT = AD_MSG_BASE_DMF + 73;
  public final static int SESSION_ACCESSOR_INVALID_TYPE = AD_MSG_BASE_DMF + 76;
  public final static int SESSION_EXECUTING = AD_MSG_BASE_DMF + 53;
  public final static int SESSION_EXPORT_FAILED = AD_MSG_BASE_DMF + 68;
  public final static int SESSION_FAILED = AD_MSG_BASE_DMF + 55;
  public final static int SESSION_FAILED_DEPLOYMENT = AD_MSG_BASE_DMF + 57;
  public final static int SESSION_FAILED_EXECUTION = AD_MSG_BASE_DMF + 59;
  public final static int SESSION_FILE_ERROR = AD_MSG_BASE_DMF + 42;
  public final static int SESSION_FINISHED = AD_MSG_BASE_DMF + 54;
  public final static int SESSION_IMPORT_FAILED = AD_MSG_BASE_DMF + 67;
  public final static int SESSION_INTERRUPTED_UNDEPLOYED = AD_MSG_BASE_DMF + 56;
  public final static int SESSION_INTERRUPTED_UNEXECUTED = AD_MSG_BASE_DMF + 58;
  public final static int SESSION_INVALID_FORMAT = AD_MSG_BASE_DMF + 41;
  public final static int SESSION_INVALID_PRIVILEGES = AD_MSG_BASE_DMF + 43;
  public final static int SESSION_SCORE_READY = AD_MSG_BASE_DMF + 167;  
  public final static int SESSION_MODEL_EXISTS = AD_MSG_BASE_DMF + 78;
  public final static int SESSION_NOT_FOUND = AD_MSG_BASE_DMF + 40;
  public final static int SESSION_RESULT_EXISTS = AD_MSG_BASE_DMF + 79;
  public final static int SESSION_SCORE_FAILED = AD_MSG_BASE_DMF + 69;
  public final static int SESSION_SETUP_DOMAINS_FAILED = AD_MSG_BASE_DMF + 63;
  public final static int SESSION_STARTED = AD_MSG_BASE_DMF + 50;
  public final static int SESSION_STATUS_UNKNOWN = AD_MSG_BASE_DMF + 44;
  public final static int SESSION_TEST_FAILED = AD_MSG_BASE_DMF + 66;
  public final static int SESSION_USER_BREAK = AD_MSG_BASE_DMF + 45;
  /**
   * Task codes fill 80 to 97, plus 163 to 166 outside that range.
   */
  public final static int TASK_ACCESSOR_DUPLICATE_DOMAINS = AD_MSG_BASE_DMF + 85;
  public final static int TASK_CREATE_ACCESSOR_FAILED = AD_MSG_BASE_DMF + 97;
  public final static int TASK_CUBE_NOT_FOUND = AD_MSG_BASE_DMF + 83;
  public final static int TASK_MODE_INVALID = AD_MSG_BASE_DMF + 96;
  public final static int TASK_DOMAIN_DUPLICATE_TYPES = AD_MSG_BASE_DMF + 88;
  public final static int TASK_DOMAIN_EXPRESSION_INVALID = AD_MSG_BASE_DMF + 89;
  public final static int TASK_DOMAIN_EXPRESSION_MISSING = AD_MSG_BASE_DMF + 87;
  public final static int TASK_INVALID_SPEC_FORMAT = AD_MSG_BASE_DMF + 81;
  public final static int TASK_NO_ACCESSORS_FOUND = AD_MSG_BASE_DMF + 84;
  public final static int TASK_NO_DOMAINS_FOUND = AD_MSG_BASE_DMF + 86;
  public final static int TASK_OPERATION_INVALID = AD_MSG_BASE_DMF + 90;
  public final static int TASK_PARAMETER_INVALID = AD_MSG_BASE_DMF + 94;
  public final static int TASK_PARAMETER_MISSING = AD_MSG_BASE_DMF + 95;
  public final static int TASK_NODE_MISSING = AD_MSG_BASE_DMF + 164;  
  public final static int TASK_PARAMETER_NAME_NOT_FOUND = AD_MSG_BASE_DMF + 91;
  public final static int TASK_PARAMETER_VALUE_INVALID = AD_MSG_BASE_DMF + 93;
  public final static int TASK_PARAMETER_VALUE_MISSING = AD_MSG_BASE_DMF + 92;
  public final static int TASK_NOT_SUPPORTED = AD_MSG_BASE_DMF + 82;
  public final static int TASK_SPEC_MISSING = AD_MSG_BASE_DMF + 80;
  public final static int TASK_ATTRIBUTE_MISSING = AD_MSG_BASE_DMF + 163;
  public final static int TASK_COUNT_MISMATCH = AD_MSG_BASE_DMF + 165;  
  public final static int TASK_NAME_MISMATCH = AD_MSG_BASE_DMF + 166;  
  /**
   * General, log, privilege, file and request codes fill 100 to 110, plus 162 for STORAGE_ERROR.
   */
  public final static int GENERIC_ERROR = AD_MSG_BASE_DMF + 100;
  public final static int DISPATCHER_LOG_INVALID_FORMAT = AD_MSG_BASE_DMF + 102;
  public final static int DISPATCHER_LOG_NOT_FOUND = AD_MSG_BASE_DMF + 101;
  public final static int DISPATCHER_LOG_UPDATE_FAILED = AD_MSG_BASE_DMF + 103;
  public final static int MINER_LOG_INVALID_FORMAT = AD_MSG_BASE_DMF + 105;
  public final static int MINER_LOG_NOT_FOUND = AD_MSG_BASE_DMF + 104;
  public final static int MINER_LOG_UPDATE_FAILED = AD_MSG_BASE_DMF + 106;
  public final static int INVALID_PRIVILEGES = AD_MSG_BASE_DMF + 107;
  public final static int FILE_ERROR = AD_MSG_BASE_DMF + 109;
  public final static int STORAGE_ERROR = AD_MSG_BASE_DMF + 162;  
  public final static int REQUEST_NOT_SUPPORTED = AD_MSG_BASE_DMF + 110;
  public final static int DTD_FILE_NOT_FOUND = AD_MSG_BASE_DMF + 108;
  /**
   * Transform codes use offsets 120 to 128 and 139, plus 170 for TRANSFORM_NAME_INVALID.
   */
  public final static int TRANSFORM_BUILT_IN = AD_MSG_BASE_DMF + 139;
  public final static int TRANSFORM_CLASS_NOT_FOUND = AD_MSG_BASE_DMF + 123;
  public final static int TRANSFORM_CLASS_NOT_TRANSFORM = AD_MSG_BASE_DMF + 124;
  public final static int TRANSFORM_INVALID_PRIVILEGES = AD_MSG_BASE_DMF + 126;
  public final static int TRANSFORM_INVALID_REGISTRY_FORMAT = AD_MSG_BASE_DMF + 121;
  public final static int TRANSFORM_INVALID_SIGNATURE = AD_MSG_BASE_DMF + 125;
  public final static int TRANSFORM_NAME_EXISTS = AD_MSG_BASE_DMF + 127;
  public final static int TRANSFORM_NAME_INVALID = AD_MSG_BASE_DMF + 170;  
  public final static int TRANSFORM_NAME_NOT_FOUND = AD_MSG_BASE_DMF + 128;
  public final static int TRANSFORM_REGISTRY_FILE_ERROR = AD_MSG_BASE_DMF + 122;
  public final static int TRANSFORM_REGISTRY_NOT_FOUND = AD_MSG_BASE_DMF + 120;
  /**
   * This gives 1203000 + 156 = 1203156. A new code needs an offset not used above, because two
   * equal codes cannot be told apart by value.
   */
  public final static int PMML_FILE_NOT_FOUND = AD_MSG_BASE_DMF + 156;

}
