/*
 * Copies invoice attachments onto the attachment panel of the current form, choosing between two
 * sources by a configuration flag. The XH path reads attachment records from the collect
 * parameter's return data and uploads only those whose prefixed attach number is not already a uid
 * on the panel. The AWS path queries attachments for each invoice-collect serial number on the
 * bill's inventry rows. It then removes panel entries carrying its own prefix that the query no
 * longer returns, and uploads the rest. In both paths each file is copied into the temporary file
 * cache, and its URL is handed to the panel.
 */
package kd.fi.ap.business.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.pojo.AttachData;
import kd.fi.ap.business.pojo.AttachmentData;
import kd.fi.ap.business.pojo.SimpleXhInvoiceVO;
import kd.fi.ap.enums.AttachTypeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.business.piaozone.info.InvoiceAttachmentVo;
import kd.fi.arapcommon.business.piaozone.kingdee.HttpServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.action.InvoiceFilesAction;
import kd.fi.arapcommon.service.log.ServiceInvokeLog;
import kd.fi.arapcommon.util.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSynAttachmentService {
    private static final Log logger = LogFactory.getLog(InvoiceSynAttachmentService.class);
    /**
     * Set by synAttachment through initParam before either save method runs; both save methods
     * read the form view and return data from it.
     */
    private InvoiceCollectParam collectParam;
    /**
     * The XH path stores uid as this prefix plus the attach number, so attach number A1 becomes
     * rc-upload-ix-A1, and later syncs match on that value.
     */
    private static final String UID_PREFIX_XH = "rc-upload-ix-";
    /**
     * Prepended to serial numbers in the AWS path, so its sync only touches panel entries whose
     * uid starts with this prefix.
     */
    private static final String UID_PREFIX_AWS = "rc-upload-ia-";


    /**
     * 同步发票云或星瀚的附件到单据上
     */
    @ServiceInvokeLog
    public void synAttachment(InvoiceCollectParam collectParam) {
        // A null parameter returns before the try block, so the panel is not refreshed in that
        // case.
        if (collectParam == null) {
            return;
        }
        initParam(collectParam);

        try {
            // Only the exact string "true" selects the XH path; any other value, including an
            // absent one, runs the AWS path.
            if ("true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"))) {// 星瀚
                saveXHAttachData();
            } else {
                saveAWSAttachData();
            }
        } catch (Exception e) {
            // Any exception thrown by either path, including IllegalStateException from duplicate
            // keys in Collectors.toMap, ends up here as a tip showing the exception message.
            collectParam.getFormView().showTipNotification(e.getMessage());
            logger.error("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: 从发票云拉取附件失败: ", e);
            return;
        } finally {
            // Runs after the normal end, the early returns inside the save methods and the caught
            // exception, so the panel is redrawn in every case that reaches the try block.
            collectParam.getFormView().updateView("attachmentpanel");
        }
        return;
    }

    private void initParam(InvoiceCollectParam collectParam) {
        this.collectParam = collectParam;
    }

    /**
     * 星瀚发票获取附件
     */
    private void saveXHAttachData() {
        logger.info("InvoiceAttachmentService saveXHAttachData begin ");
        Object returnData = collectParam.getReturnData();
        IFormView view = collectParam.getFormView();
        IDataModel model = view.getModel();
        // Only a non-empty JSONObject is accepted; any other type of return data leaves the panel
        // unchanged.
        if (ObjectUtils.isEmpty(returnData) || !(returnData instanceof JSONObject)) {
            return;
        }
        logger.info("InvoiceAttachmentService saveXHAttachData begin to analysis json ");
        JSONObject importInvoiceReturnData = ((JSONObject) returnData);
        String jsonString = importInvoiceReturnData.toJSONString();
        // The JSON is serialized and parsed again so that the loosely typed return data is bound
        // to the typed value object.
        SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(jsonString, SimpleXhInvoiceVO.class);
        List<AttachData> attachDatas = simpleXhInvoiceVO.getAttachData();
        if (ObjectUtils.isEmpty(attachDatas)) {
            return;
        }
        AttachmentPanel filePanel = view.getControl("attachmentpanel");
        if (filePanel == null) {
            return;
        }
        List<Map<String, Object>> attachmentRowDataInBill = filePanel.getAttachmentData();
        // 附件根据uid对比
        logger.info("InvoiceSynAttachmentService,同步附件-->当前单据上已有的附件信息:" + attachmentRowDataInBill);
        // The panel's raw maps go through a JSON round trip into AttachmentData, only to read each
        // uid.
        List<AttachmentData> attachmentDataInBill = JSON.parseArray(JSONArray.toJSONString(attachmentRowDataInBill), AttachmentData.class);
        // 单据上已有的附件Uid
        Set<String> oldUids = attachmentDataInBill.stream().map(AttachmentData::getUid).collect(Collectors.toSet());
        // An attach number is new when its XH-prefixed form is not among the panel uids. Panel
        // entries are never removed on this path.
        List<AttachData> needAppendAttachDatas = attachDatas.stream()
            .filter(attachData -> !oldUids.contains(UID_PREFIX_XH + attachData.getAttachNo()))
            .collect(Collectors.toList());
        logger.info("InvoiceSynAttachmentService,同步附件-->本次追加的附件:" + needAppendAttachDatas);
        List<Map<String, Object>> newAttachmentDatas = new ArrayList<>(attachDatas.size());
        if (ObjectUtils.isEmpty(needAppendAttachDatas.size())) {
            return;
        }

        logger.info("InvoiceAttachmentService saveXHAttachData update bill attachments");
        // A single timestamp is shared by every attachment uploaded in this batch, for both its
        // last-modified and created dates.
        long currentTimeMillis = System.currentTimeMillis();
        for (AttachData attachDataFromInvoiceCloud : needAppendAttachDatas) {
            AttachmentData attachmentDataForUpload = new AttachmentData();
            attachmentDataForUpload.setBillPkId(String.valueOf(model.getDataEntity().getPkValue()));
            String attachmentName = attachDataFromInvoiceCloud.getAttachName();
            String attachUrl = attachDataFromInvoiceCloud.getAttachUrl();
            String type;
            // The extension comes from the text after the last dot in the URL, then from the file
            // service's real path, and finally from the attach type. For example, a URL ending in
            // x.pdf gives pdf.
            if (StringUtils.isNotBlank(attachUrl)) {
                // 从附件地址取文件扩展名
                int lastIndexOfDot = attachUrl.lastIndexOf('.');
                if (lastIndexOfDot >= 0) {
                    type = attachUrl.substring(lastIndexOfDot + 1);
                } else {
                    // Reached only when the URL itself has no dot.
                    String decodeUrl = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(attachUrl);
                    lastIndexOfDot = decodeUrl.lastIndexOf('.');
                    if (lastIndexOfDot >= 0) {
                        type = decodeUrl.substring(lastIndexOfDot + 1);
                    } else {
                        type = AttachTypeEnum.getExtByType(attachDataFromInvoiceCloud.getAttachType());
                    }
                }
            } else {
                type = AttachTypeEnum.getExtByType(attachDataFromInvoiceCloud.getAttachType());
            }
            attachmentDataForUpload.setType(type);
            // The extension is appended unless the name already ends with it, so invoice with type
            // pdf becomes invoice.pdf, while invoice.pdf stays as it is.
            if (!attachmentName.endsWith("." + type)) {
                attachmentName += "." + type;
            }
            attachmentDataForUpload.setName(attachmentName);

            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            InputStream inputStream = attachmentFileService.getInputStream(attachDataFromInvoiceCloud.getAttachUrl());

            try {
                // The whole file is read into memory once, so the same bytes supply both the
                // temp-cache copy and the recorded size.
                byte[] bytes = ByteStreams.toByteArray(inputStream);
                String filePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
                attachmentDataForUpload.setUrl(filePath);
                attachmentDataForUpload.setSize(bytes.length);
            } catch (IOException e) {
                logger.error("InvoiceSynAttachmentService,", e);
                view.showErrorNotification(ResManager.loadKDString("从发票云拉取附件失败!", "AbstractImportInvoicePlugin_7", "fi-er-formplugin", new Object[0]));
                // Returning here also skips the upload of attachments already built in earlier
                // iterations, because the upload happens only after the loop.
                return;
            }

            attachmentDataForUpload.setClient("web");
            attachmentDataForUpload.setUid(UID_PREFIX_XH + attachDataFromInvoiceCloud.getAttachNo());
            attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
            attachmentDataForUpload.setStatus("success");
            attachmentDataForUpload.setLastModified(currentTimeMillis);
            attachmentDataForUpload.setCreatedate(currentTimeMillis);
            // JSON.toJSON turns the bean into a JSONObject, which implements Map, so the panel
            // receives the same map shape as its existing entries.
            newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
        }
        filePanel.upload(newAttachmentDatas);
        logger.info("InvoiceAttachmentService saveXHAttachData end ");
    }

    private void saveAWSAttachData() {
        logger.info("InvoiceAttachmentService saveAWSAttachData begin ");
        IFormView view = collectParam.getFormView();
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        List<InvoiceAttachmentVo> invoiceAttachments = getTempInvoiceAttachments(dataEntity);
        if (ObjectUtils.isEmpty(invoiceAttachments)) {
            logger.info("InvoiceSynAttachmentService 同步附件-->结束,没有附件数据");
            return;
        }
        // Null entries are dropped before the uid prefix is applied, which calls a method on each
        // entry.
        invoiceAttachments = invoiceAttachments.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(invoiceAttachments)) {
            logger.info("InvoiceSynAttachmentService 同步附件-->结束,没有附件数据");
            return;
        }
        // 为查询出来的附件设置uid前缀避免与原有的附加硬编码uid名称相同问题
        invoiceAttachments.forEach((e) -> e.setSerialNo(UID_PREFIX_AWS + e.getSerialNo()));
        // Keys are the prefixed serial numbers. A duplicate serial number would make
        // Collectors.toMap throw, and synAttachment would catch that.
        Map<String/* 归档流水号（uid） */, InvoiceAttachmentVo> invoiceAttachmentsMap = invoiceAttachments.stream().collect(Collectors.toMap(InvoiceAttachmentVo::getSerialNo, (e) -> e));
        logger.info("InvoiceSynAttachmentService 同步附件-->查询出来的附件集合:" + invoiceAttachmentsMap);
        AttachmentPanel filePanel = view.getControl("attachmentpanel");
        // 原单据上原有的附件
        List<Map<String, Object>> billAttachmentData = filePanel.getAttachmentData();
        logger.info("InvoiceSynAttachmentService 同步附件-->单据上原有的附件," + billAttachmentData);
        // Only entries whose uid starts with the AWS prefix are collected, so attachments added by
        // hand or by the XH path are never removed here.
        Map<String, Map<String, Object>> billAttachmentMap = billAttachmentData.stream().filter((e) -> e != null && StringUtils.startsWith((String) e.get("uid"), UID_PREFIX_AWS)).collect(Collectors.toMap((e) -> (String) e.get("uid"), (e) -> e));
        // 去除单据上已有的附件,并删除已经在发票云删除的附件去
        Set<String> uids = new HashSet<>(billAttachmentMap.keySet());
        Set<String> invoiceAttachmentSerialNos = new HashSet<>(invoiceAttachmentsMap.keySet());
        // A prefixed bill uid that the query no longer returns is removed from the panel. Every
        // bill uid is also dropped from the query map, so attachments that are already present are
        // not uploaded again.
        for (String uid : uids) {
            if (!invoiceAttachmentSerialNos.contains(uid)) {
                Map<String, Object> needRemoveFile = billAttachmentMap.get(uid);
                logger.info("InvoiceSynAttachmentService 同步附件-->单据上需删除掉的附件uid:" + needRemoveFile);
                filePanel.remove(needRemoveFile);
            }
            invoiceAttachmentsMap.remove(uid);
        }
        logger.info("InvoiceSynAttachmentService 同步附件-->本次追加的附件:" + invoiceAttachmentsMap);
        Iterator<Map.Entry<String, InvoiceAttachmentVo>> iterator = invoiceAttachmentsMap.entrySet().iterator();
        List<Map<String, Object>> newAttachments = new ArrayList<>(invoiceAttachmentsMap.size());
        while (iterator.hasNext()) {
            Map.Entry<String, InvoiceAttachmentVo> invoiceAttachment = iterator.next();
            InvoiceAttachmentVo attachment = invoiceAttachment.getValue();
            Map<String, Object> invoiceAttachmentMap = buildInvoiceAttachmentMap(attachment);
            // A failed URL request gives an empty map and a missing stream gives null; both are
            // skipped, so the file is not added.
            if (invoiceAttachmentMap == null || invoiceAttachmentMap.isEmpty()) {
                continue;
            }
            newAttachments.add(invoiceAttachmentMap);
        }
        filePanel.upload(newAttachments);
        logger.info("InvoiceAttachmentService saveAWSAttachData end ");
    }

    private Map<String, Object> buildInvoiceAttachmentMap(InvoiceAttachmentVo attachment) {
        // The stream and its optional size are read from the map under the keys in and size.
        Map<String, Object> urlData = HttpServiceHelper.doGetInputStream(attachment.getLocalUrl());
        if (urlData == null) {// url error
            return new HashMap<>(8);
        }
        InputStream attachStream = (InputStream) urlData.get("in");
        if (attachStream == null) {
            return null;
        }
        // 先获取文件大小
        Long size = (Long) urlData.get("size");
        logger.info(String.format("urlData size: %d", size));
        try {
            // The reported size is used when it is positive; otherwise the stream's available()
            // count is used. If that call throws, the exception is only logged and size keeps its
            // earlier value.
            size = size != null && size > 0 ? size : Long.valueOf(attachStream.available());
            logger.info(String.format("attachStream.available() : %d", attachStream.available()));
        } catch (Exception e) {// ignore
            logger.info("发票集成,文件大小获取失败" + e.getMessage());
        }
        String fileName = attachment.getOriginalFileName();
        // Without an original file name, the attachment name is used, or default when it is blank.
        // An extension from the attachment type is added only when that name has no dot.
        if (StringUtils.isBlank(fileName)) {
            fileName = StringUtils.defaultIfBlank(attachment.getAttachmentName(), "default");
            String attType = attachment.getAttachmentType();
            int lastIndexOfDot = fileName.lastIndexOf('.');
            if (lastIndexOfDot < 0 && StringUtils.isNotBlank(attType)) {
                fileName += "." + AttachTypeEnum.getExtByType(attType);
            }
        }
        String filePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, attachStream, 3000);
        // 如果没有文件大小,则从文件服务上获取
        if (size == null || size <= 0) {
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            InputStream inputStream = attachmentFileService.getInputStream(filePath);
            try {
                byte[] bytes = ByteStreams.toByteArray(inputStream);
                size = (long) bytes.length;
                logger.info(String.format("FileServiceFactory.getAttachmentFileService() file size : %d", size));
            } catch (IOException e) {
                logger.error("获取附件文件大小失败", e);
                size = 1024L;
            }
        }
        String uid = attachment.getSerialNo();
        Map<String, Object> filePanelMap = new HashMap<>(8);
        filePanelMap.put("name", fileName);
        filePanelMap.put("size", size);
        // The type entry is the same for every attachment, whatever its file name.
        filePanelMap.put("type", "pdf");
        filePanelMap.put("status", "success");
        filePanelMap.put("url", filePath);
        // The uid is the serial number after the AWS prefix has been applied, which the next sync
        // compares against.
        filePanelMap.put("uid", uid);
        filePanelMap.put("description", attachment.getRemark());
        return filePanelMap;
    }

    /**
     * 从发票云查询附件
     */
    private List<InvoiceAttachmentVo> getTempInvoiceAttachments(DynamicObject dataEntity) {
        Set<String> serialNos = new HashSet<>(8);
        // Only rows whose i_srctype equals the invoice-collect source value contribute serial
        // numbers. The set removes duplicates across rows.
        DynamicObjectCollection invEntry = dataEntity.getDynamicObjectCollection("inventry");
        for (DynamicObject invRow : invEntry) {
            if (InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))) {
                serialNos.add(invRow.getString("i_serialno"));
            }
        }
        logger.info("InvoiceSynAttachmentService getTempInvoiceAttachments serialNos: " + serialNos);
        if (serialNos.isEmpty()) {
            // An empty list lets saveAWSAttachData return early without contacting the service.
            return new ArrayList<>(2);
        }
        List<InvoiceAttachmentVo> attachments = new ArrayList<>(8);
        // Each serial number is sent in its own request, so a failure for one number drops only
        // its attachments.
        for (String serialNo : serialNos) {
            Set<String> tempSerialNos = new HashSet<>(8);
            tempSerialNos.add(serialNo);
            InvoiceFilesAction filesAction = new InvoiceFilesAction(dataEntity, tempSerialNos);
            String executeResult = filesAction.execute();
            JSONObject resultJson = JSON.parseObject(executeResult);
            // Only responses whose errcode equals "0000" and which contain a data array are
            // parsed; any other response adds nothing and is not logged.
            if (resultJson != null && "0000".equals(resultJson.getString("errcode"))) {
                // 获取附件下载链接
                JSONArray attachmentJSonArray = resultJson.getJSONArray("data");
                if (attachmentJSonArray != null) {
                    attachments.addAll(JSON.parseArray(attachmentJSonArray.toJSONString(), InvoiceAttachmentVo.class));
                }
            }
        }
        return attachments;
    }

}
