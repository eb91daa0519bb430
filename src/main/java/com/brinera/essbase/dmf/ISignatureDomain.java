/*
 * Describes a domain of an accessor signature, with flags for its kind and a size given either as
 * text or as an integer.
 */
package com.brinera.essbase.dmf;

public interface ISignatureDomain
{
   String External = "External";
   
   String getName();
   String getInformation();
   boolean isAttribute();
   boolean isSequence();
   boolean isInternal();
   boolean isModelData();
   String getType();
   int getTypeEnum();
   String getSize();
   int getIntSize();
   
   /**
    * Indexed by the DOMTYPE_ codes below, so DOMAIN_TYPES[DOMTYPE_SEQUENCE] is sequence; the order
    * must stay in step with those codes.
    */
   String[] DOMAIN_TYPES = new String[]{
      "unknown",        // 0
      "attribute",      // 1
      "sequence",       // 2
      "modelData",      // 3
      "external",       // 4
      "internal"        // 5
   };
   
   int DOMTYPE_UNKNOWN = 0;
   int DOMTYPE_ATTRIBUTE = 1;
   int DOMTYPE_SEQUENCE = 2;
   int DOMTYPE_MODELDATA = 3;
   int DOMTYPE_EXTERNAL = 4;
   int DOMTYPE_INTERNAL = 5;
}
