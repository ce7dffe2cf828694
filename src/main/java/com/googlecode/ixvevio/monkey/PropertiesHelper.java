/*
 * Fills a Properties map with template values for a list of ParameterInfo entries, keyed by a
 * prefix the caller chooses. Each entry gets numbered CLASS, NAME, TESTNAME and GETTER keys. The
 * whole list then adds comma-joined LIST and SIGNATURE values, plus an IMPORTS string holding the
 * types the IDE can resolve that are outside java.lang and the destination package.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class PropertiesHelper {


	/**
	 * Numbering starts at 1, so with prefix FIELD and two entries the keys run FIELD_1_NAME and
	 * FIELD_2_NAME. The list must hold only ParameterInfo objects or the cast fails. An empty list
	 * still sets the three aggregate keys, each to an empty string.
	 */
	public static void addFieldProperties(String prefix, Properties properties, List list, PsiManager psiManager, Project project) {

		String destinationPackage=(String)properties.get("PACKAGE_NAME");
		StringBuffer imports=new StringBuffer();
		int fieldIndex=1;

		StringBuffer fieldList=new StringBuffer();
		StringBuffer fieldSignatureList=new StringBuffer();

		for (Iterator iterator = list.iterator(); iterator.hasNext();) {

			ParameterInfo parameterInfo = (ParameterInfo) iterator.next();
			String packageName = parameterInfo.getPackageName();
			// A null package name adds no import. PACKAGE_NAME must already be in properties for
			// same-package types to be left out.
			if(packageName!=null && !packageName.equals("java.lang") && !packageName.equals(destinationPackage)){

				String canonicalText = parameterInfo.getPsiType().getCanonicalText();
				PsiClass psiClass = psiManager.findClass(canonicalText, GlobalSearchScope.allScope(project));
				if(psiClass!=null){
					// Imports are joined with no separator between them, each ending in its own
					// semicolon.
					imports.append("import ").append(canonicalText).append(";");
				}
			}

			System.out.println("parameterInfo = " + parameterInfo);
			properties.setProperty(prefix+"_"+fieldIndex+"_CLASS",parameterInfo.getFieldTypeString());
			properties.setProperty(prefix+"_"+fieldIndex+"_NAME",parameterInfo.getFieldName());
			properties.setProperty(prefix+"_"+fieldIndex+"_TESTNAME",parameterInfo.getTestFieldName());
			properties.setProperty(prefix+"_"+fieldIndex+"_GETTER",createGetter(parameterInfo.getFieldName()));

			// The separator goes before every entry but the first, so fields a and b give "a, b".
			if(fieldList.length()>0){
				fieldList.append(", ");
				fieldSignatureList.append(", ");
			}

			fieldList.append(parameterInfo.getFieldName());
			fieldSignatureList.append(parameterInfo.toString());

			fieldIndex++;
		}
		properties.setProperty(prefix+"_LIST", fieldList.toString());
		properties.setProperty(prefix+"_SIGNATURE", fieldSignatureList.toString());
		properties.setProperty(prefix+"_IMPORTS", imports.toString());
	}

	private static String createGetter(String fieldName) {
		if(fieldName==null){
			return null;
		}
		if(fieldName.length()==0){
			return "";
		}
		// Example: count becomes getCount.
		return "get"+fieldName.substring(0,1).toUpperCase()+fieldName.substring(1);
	}
}
