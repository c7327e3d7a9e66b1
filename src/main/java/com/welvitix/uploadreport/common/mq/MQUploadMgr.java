/*
 * Sends one generated report zip over MQ. startMQ builds the zip name from the validation info and
 * opens that file under the zip directory. It reads the whole file into a message attribute and
 * hands it to MQPutMessage. It returns false when the name is empty or no file handle is made, and
 * otherwise returns the put result.
 */
package com.welvitix.uploadreport.common.mq;

import com.common.mq.MQMsgAttribute;
import com.welvitix.uploadreport.common.FileTools;
import com.welvitix.uploadreport.common.report.ReportCommonConst;
import com.welvitix.uploadreport.manager.ManagerUtil;
import com.welvitix.uploadreport.manager.model.xml.validate.ValidateBaseInfo;
import com.welvitix.uploadreport.manager.mq.MQPutMessage;

import java.io.File;

public class MQUploadMgr {
    public boolean startMQ(ValidateBaseInfo baseInfo) {
        MQPutMessage mqPut = new MQPutMessage();
        String strZipName = ManagerUtil.genZipName(baseInfo);
        if (strZipName == null || strZipName.length() == 0)
            return false;
        // REPORT_GEN_ZIP is read on each call, so a path reset through its setter applies to the
        // next upload. It already ends in a separator, so the name is appended directly.
        File fileZip = loadFile(ReportCommonConst.REPORT_GEN_ZIP + strZipName);
        if (fileZip == null)
            return false;
        MQMsgAttribute msgAttribute = genMsgAttribute(strZipName, fileZip);

        return mqPut.doAction(msgAttribute);
    }

    /**
     * Building a File only makes a path handle and does not check that the file exists. A missing
     * zip first shows up when its bytes are read.
     */
    private File loadFile(String strFilePath) {
        File fileZip = null;
        try {
            fileZip = new File(strFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return fileZip;
    }

    private MQMsgAttribute genMsgAttribute(String strFileName, File file) {
        MQMsgAttribute fileAttribute = new MQMsgAttribute();
        fileAttribute.setStrFileName(strFileName);
        byte[] arrByte = FileTools.createArrByteWithFile(file);
        // A file that cannot be read or has no bytes gives null instead of a message with empty
        // content.
        if (arrByte == null || arrByte.length == 0)
            return null;
        fileAttribute.setArrFileContent(arrByte);
        return fileAttribute;
    }
}
