package com.fentelor.db.qm;

import com.fentelor.util.VsConstants;
import com.fentelor.util.VsProperties;

import java.util.Iterator;
import java.util.Map;

/**
 * Iterates over the rows of a QM response, requesting further row sets
 * from QM when the current one is used up.
 */

public class VsQmRowIterator
{
	private VsProperties qReq; // Reuse VsProperties from constructor
	private VsQm qConn;
	private VsProperties qRsp;
	private int    rowCount, idxCount, colCount;
	private String rowOfs;

	public VsQmRowIterator(VsQm qmConn, VsProperties vsProp)
	{
		qConn = qmConn;
		qReq  = vsProp;
		qRsp  = null;
		idxCount = rowCount = 0;
		rowOfs = null;
	}

	public VsProperties getFirst()
		throws VsQmException
	{
		return sendQm(qReq);
	}

	public VsProperties getNext()
		throws VsQmException
	{
		if (idxCount < rowCount) { // rows left in current response
			VsProperties vsProp;
			if (rowCount != 1) {
				Iterator iter = qRsp.entrySet().iterator();
				vsProp = new VsProperties();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					vsProp.put((String)entry.getKey(), ((Object[])entry.getValue())[idxCount]);
				}
			}
			else // clone VsProperties
				vsProp = (VsProperties)qRsp.clone();
			vsProp.put(VsConstants.TDICT_ENTRYCOUNT, new Integer(colCount));

			++idxCount;
			return vsProp;
		}

		if (rowCount > 0 && rowOfs != null && rowOfs.length() > 0) { // retrieve next set of data
			VsProperties vsProp = (VsProperties)qReq.clone();
			vsProp.setString(VsConstants.QM_ROWOFFSET, rowOfs);
			return sendQm(vsProp);
		}

		return null;
	}

	private VsProperties sendQm(VsProperties vsProp)
		throws VsQmException
	{
		qRsp = null;
		qConn.connect();
		qRsp = qConn.execute(vsProp);

		rowCount = (Integer)qRsp.remove(VsConstants.QM_ROWCOUNT);
		colCount = (Integer)qRsp.remove(VsConstants.TDICT_ENTRYCOUNT);
		rowOfs   = (String)qRsp.remove(VsConstants.TDICT_ROWOFFSET);
		idxCount = 0;

		return getNext();
	}
}
