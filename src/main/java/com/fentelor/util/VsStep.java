package com.fentelor.util;

/**
 * One processing step. It reads input properties and fills output properties. Returning false
 * stops further execution.
 */
public interface VsStep {

    /**
     * Generic process method.
     * 
     * @param theSessionContext
     *            Session context information.
     * @param theInputVsProperties
     *            Input VsProperties.
     * @param theOutputVsProperties
     *            Output VsProperties.
     * @return <code>true</code> to continue, <code>false</code> to stop execution
     */
    public boolean process(VsSessionContext theSessionContext, VsProperties theInputVsProperties, VsProperties theOutputVsProperties) throws VsException;

}
