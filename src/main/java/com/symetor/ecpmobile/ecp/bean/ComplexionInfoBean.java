/*
 * Read-only holder of three strings. The class never sets them, so each reads null unless filled
 * from the response.
 */
package com.symetor.ecpmobile.ecp.bean;

/**
 * A complexion analysis of a member, from complexiondata/queryComplexionDataByMember.
 */
public class ComplexionInfoBean {
    private String analysisResult;
    private String evaluationIndex;
    private String faceComplexion;

    public String getAnalysisResult() {
        return analysisResult;
    }

    public String getEvaluationIndex() {
        return evaluationIndex;
    }

    public String getFaceComplexion() {
        return faceComplexion;
    }
}
