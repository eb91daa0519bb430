/*
 * Implements the Algorithm contract without any computation: every parameter setter, build and
 * apply report success, test reports failure, and getParameterValue gives null. Only getSignature
 * does real work. It reads algorithm.sig from a dmf folder under the directory named by the
 * essbase.java.home system property, after passing that path through Util.urlPathToPath.
 */
package com.brinera.essbase.algorithms;

import com.brinera.essbase.datamining.Algorithm;
import com.brinera.essbase.datamining.DataProvider;
import com.brinera.essbase.util.Util;

import java.io.File;

public final class DummyAlgorithm implements Algorithm {

  @Override
  public String getSignature() {
    String javaHome = Util.urlPathToPath(System.getProperties().getProperty("essbase.java.home"));
    return Util.getFileContents(javaHome + File.separator + "dmf" + File.separator + "algorithm.sig");
  }

  @Override
  public boolean setParameterValue(String paramName, String svalue) {
    return true;
  }

  @Override
  public boolean setParameterValue(String paramName, int ivalue) {
    return true;
  }

  @Override
  public boolean setParameterValue(String paramName, boolean bvalue) {
    return true;
  }

  @Override
  public boolean setParameterValue(String paramName, double dvalue) {
    return true;
  }
  
  @Override
  public boolean build(DataProvider provider) {
    return true;
  }
  
  @Override
  public boolean apply (DataProvider provider) {
    return true;
  }

  @Override
  public String getParameterValue(String paramName) {
    return null;
  }

  public void getParameterValue(String paramName, double dvalue) {
    return;
  }
  
  @Override
  public boolean test(DataProvider provider) {
    return false;
  }

}
