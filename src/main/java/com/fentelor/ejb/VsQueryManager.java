package com.fentelor.ejb;

/**
 * This interface determines EJB interface
 */
public interface VsQueryManager extends VsSessionBean
{
}
