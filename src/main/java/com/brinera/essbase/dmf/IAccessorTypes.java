/*
 * Defines the int codes and string names that describe accessors: value type, access mode, storage
 * kind and role, plus the element and attribute names of an XML document that carries OLAP axis
 * and cell information. Several codes also serve as indexes into a matching name array, so a code
 * and its name must be changed together.
 */
package com.brinera.essbase.dmf;

/**
 * Accessor data interface for scoring.
 */
public interface IAccessorTypes {

  // Accessor types
  public final static String[] TYPES = {"","numerical","categorical","ordinal","boolean"};
  /**
   * Codes 0 to 4 index TYPES, so TYPE_CATEGORICAL (2) gives "categorical" and TYPE_NONE gives the
   * empty string; the array codes 5 to 7 have no entry, so TYPES[TYPE_INT_ARRAY] would throw
   * ArrayIndexOutOfBoundsException.
   */
  public final static int  TYPE_NONE                  =0;
  public final static int  TYPE_NUMERICAL             =1;
  public final static int  TYPE_CATEGORICAL           =2;
  public final static int  TYPE_ORDINAL               =3;
  public final static int  TYPE_BOOLEAN               =4;
  public final static int  TYPE_INT_ARRAY             =5;
  public final static int  TYPE_DOUBLE_ARRAY          =6;
  public final static int  TYPE_OBJECT_ARRAY          =7;

  // Access modes
  public final static String[] ACC_MODES = {"read","write"};
  /**
   * MODE_READ and MODE_WRITE index ACC_MODES, giving "read" and "write".
   */
  public final static int  MODE_READ                  =0;
  public final static int  MODE_WRITE                 =1;
  public final static String STORAGE                  ="storage";

  // Storage types
  public final static String[] STORAGE_TYPES = {"0","1"};
  /**
   * STORAGE_TYPES holds the decimal strings of STORAGE_NATIVE and STORAGE_XML at their own
   * indexes; STORAGE_UNKNOWN is -1 and has no entry, so it must be tested before indexing.
   */
  public final static int  STORAGE_UNKNOWN            =-1;
  public final static int  STORAGE_NATIVE             =0;
  public final static int  STORAGE_XML                =1;

  // Accessor roles
  public final static String PREDICTOR="predictor", TARGET="target", MODEL="model";
  public final static String[] ROLES = {PREDICTOR,TARGET,MODEL};
  /**
   * The ROLE_* codes index ROLES in the same order, so ROLE_TARGET (1) gives "target"; ROLE_NONE
   * is -1 and lies outside the array.
   */
  public final static int ROLE_NONE=-1, ROLE_PREDICTOR=0, ROLE_TARGET=1, ROLE_MODEL=2;

  // OLAP information descriptors
  public final static String ROOT = "root";
  public final static String XMLNS = "xmlns";
  public final static String XMLNS_XSI = "xmlns:xsi";
  public final static String XMLNS_XSD = "xmlns:xsd";
  public final static String OLAP_INFO = "OlapInfo";
  public final static String CUBE_INFO = "CubeInfo";
  public final static String CUBE = "Cube";
  public final static String CUBE_NAME = "CubeName";
  public final static String AXES_INFO = "AxesInfo";
  public final static String AXIS_INFO = "AxisInfo";
  public final static String HIERARCHY_INFO = "HierarchyInfo";
  public final static String UNAME = "UName";
  public final static String CAPTION = "Caption";
  public final static String AXES = "Axes";
  public final static String AXIS = "Axis";
  public final static String TUPLES = "Tuples";
  public final static String TUPLE = "Tuple";
  public final static String DUMMY = "Dummy";
  public final static String MEMBER = "Member";
  public final static String HIERARCHY = "Hierarchy";

  // Cell data access
  public final static String CELL_INFO = "CellInfo";
  public final static String CELL_DATA = "CellData";
  public final static String CELL = "Cell";
  public final static String CELL_ORDINAL = "CellOrdinal";

  // Attribute values
  public final static String XSI_TYPE = "xsi:type";
  /**
   * Values for the attribute named by XSI_TYPE, using the XML Schema built-in type names.
   */
  public final static String XSD_DOUBLE = "xsd:double";
  public final static String XSD_BOOLEAN = "xsd:boolean";
  public final static String XSD_STRING = "xsd:string";
  public final static String XSD_INT = "xsd:int";

}
