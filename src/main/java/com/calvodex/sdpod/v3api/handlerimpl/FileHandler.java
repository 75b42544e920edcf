/*
 * Serves two custom operations on the file entity and passes every other operation to the parent
 * handler. A download loads the stored file record, checks its expiry and either a key token or
 * the owning module's handler, and returns a FileResponse pointing at the file on disk. An upload
 * picks a FileUpload constant from the "for" parameter, authorizes it, names the uploaded file by
 * that constant's NameConfiguration, moves it under the root directory and, for logo targets,
 * writes resized copies. For logo targets, authorization takes a lock that postListener releases
 * in a finally block, so the two must stay paired.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.common.ImageUtil.Dimension;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.FileAPIUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileHandler extends FileInfoHandler {
    
    public FileHandler(Entity entity) {
        super(entity);
    }

    private static final Logger logger = Logger.getLogger(FileHandler.class.getName());
    
    /**
     * The download branch decides from the record's expiry and the request key; every other
     * operation uses the inherited check.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if("download".equals(apiRequest.convenienceOperationName)) {
            // An expiry of -1 means the link never expires; any other value is compared with the
            // current time in milliseconds, so a past value fails with 4007.
            Long expiryTime = eob.getJSONObject("expiry_time").getLong("value");
            
            if(expiryTime < System.currentTimeMillis() && ((-1L) != expiryTime.longValue())) {
                throw new SDPAPIException(4007); //file link expired
            }
            // Request parameters map to String arrays, and only the first "key" value is used; a
            // missing or empty key falls through to the module handler's check.
            Map input = apiRequest.inputData.getParams();
            String key = input != null && input.containsKey("key") ? ((String[]) input.get("key"))[0] : null;
            
            boolean authorized;
            
            if(StringUtils.isNotEmpty(key)) {
                // The token is validated against a scope built from the stored module, e.g. module
                // "request" gives "file_request", together with the file id.
                String entityToken = "file_".concat(eob.getString("module"));
                authorized = FileAPIUtil.getInstance().isValidToken(key, entityToken, apiRequest.entityId);
            }
            else {
                // Without a key, the handler registered for the file's module decides whether this
                // download is allowed.
                DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName(eob.getString("module")).getHandlerInstance();
                authorized = handler.isAuthorizedForMiscFileDownload(eob,apiRequest);
            }
            
            return authorized;
            
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if("download".equals(apiRequest.convenienceOperationName)) {
            // Authorization is run again here with a freshly built AuthInfo and null roles, so the
            // download branch of isAuthorized above applies.
            EntityBeanObject fileBean = this.get(apiRequest.entityId);
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(this.entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
            if(!isAuthorized(authInfo, null, fileBean, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            FileResponse fileResponse = new FileResponse(this.entity.getName());
            fileResponse.setFileName(fileBean.getString("name"));
            
            // A non-null authentication id marks the file as kept in a password protected zip, so
            // existence is checked through that helper instead of a plain file test; a missing
            // file in either case gives 4004.
            Long authId = fileBean.isNull("authentication_id") ? null : fileBean.getLong("authentication_id");
            String filePath = AttachmentAPIUtil.getInstance().getAbsolutePath(fileBean.getString("path"));
            
            
            if((authId == null && !new File(filePath).exists()) || (authId != null && !AttachmentAPIUtil.isPasswordProtectedZipFileExist(filePath))) {
                LOGGER.log(Level.SEVERE, "file does not exist in the specified location");
                throw new SDPAPIException(4004);
            }
            
            fileResponse.setAuthenticationID(authId);
            fileResponse.setFilePath(filePath);
            
            return new APIResult(fileResponse);
        }
        if("upload".equals(apiRequest.convenienceOperationName)) {
            // An upload needs a "for" parameter naming a FileUpload constant; without it 4001 is
            // thrown.
            if(apiRequest.inputData.getParams().containsKey("for")) {
                Map input = apiRequest.inputData.getParams();
                String module = input != null && input.containsKey("for") ? ((String[]) input.get("for"))[0] : null;
                
                // Only the first uploaded file is handled.
                UploadedFileItem fileItem = (UploadedFileItem)apiRequest.inputData.getFileList().get(0);

                FileUpload fileUpload; 
                try
                {
                	// valueOf needs the exact constant name, e.g. "HEADERLOGO_SINGLE"; an unknown
                	// or null name throws and becomes 4001.
                	fileUpload = FileUpload.valueOf(module);
                }
                catch(Exception e)
                {
                	throw new SDPAPIException(4001);
                }
                
                // For header logo targets this call takes the upload lock; it sits before the try,
                // so a refused request (4002) never reaches postListener, while every path after
                // it does.
                if(!fileUpload.isAuthorized(apiRequest, module, fileItem)) {
                    throw new SDPAPIException(4002);
                }
                try
                {
	                String destPath = fileUpload.getDestinationPath();
	                
	                String absolutePath = SDDataManager.getInstance().getRootDir() + destPath;

	                File destFile = new File(absolutePath);
	                destFile.mkdirs(); // creates the dest dir if not present

	                String fileName = fileItem.getFileName();
	                // A name without a dot is refused; otherwise the split is at the last dot, so
	                // "my.logo.png" gives name "my.logo" and extension ".png" with the dot kept.
	                if (fileName.lastIndexOf(".") < 0) {
	                    throw new SDPAPIException(4001);
	                }
	                String name = fileName.substring(0, fileName.lastIndexOf("."));
	                String extension = fileName.substring(fileName.lastIndexOf("."));

	                // Decoded before any old file is removed or the upload is moved, so a file that
	                // is not a readable image is refused first.
	                BufferedImage bufferedImage = fileUpload.getDimensions() != null ? ImageIO.read(fileItem.getUploadedFile()) : null;
	                if (fileUpload.getDimensions() != null && bufferedImage == null) {
	                    throw new SDPAPIException(4001);
	                }

	                NameConfiguration nameConfig = fileUpload.getNameConfig();
	                switch (nameConfig) {
	                    case ORIGINAL_NAME: {
	                        // The stored name is whatever AttachmentUtil returns for this folder
	                        // and the uploaded name.
	                        fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(destFile.getCanonicalPath(), fileName);
	                        break;
	                    }
	                    case UNIQUE_NAME: {
	                        // Gives 32 hex digits followed by the lowercased extension, so
	                        // "logo.PNG" ends in ".png".
	                        fileName = UUID.randomUUID().toString().replaceAll("-", "") + extension.toLowerCase();
	                        break;
	                    }
	                    case CONSTANT_NAME: {
	                        // The constant supplies a fixed name, e.g. HEADERLOGO_SINGLE with
	                        // "logo.PNG" gives "single_logo_original.PNG"; earlier uploads saved
	                        // with other extensions are deleted, and the move below overwrites one
	                        // with the same name.
	                        fileName = fileUpload.getFileName(name, extension, null);
	                        
	                        fileUpload.deleteFileWithBaseName(fileName);
	                        break;
	                    }
	                    default:
	                        break;
	                }

	                // resolveInFolder keeps the target inside the destination folder, and
	                // REPLACE_EXISTING lets a constant name overwrite the previous upload.
	                Path movedFile = Files.move(fileItem.getUploadedFile().toPath(), resolveInFolder(destFile.toPath(), fileName), StandardCopyOption.REPLACE_EXISTING);

	                if (fileUpload.getDimensions() != null) {

	                    // Each configured size is written beside the moved file from the image
	                    // decoded earlier, after copies of that size saved with other extensions
	                    // are removed.
	                    for (int d=0; d<fileUpload.dimensions.length; d++) {
	                        int width = fileUpload.dimensions[d].width;
	                        int height = fileUpload.dimensions[d].height;

	                        // need to remove any old file if existing
	                        fileName = fileUpload.getFileName(name, extension, fileUpload.dimensions[d]);
	                        fileUpload.deleteFileWithBaseName(fileName);
	                        
	                        ImageUtil.getInstance().resizeAndWrite(bufferedImage, width, height, resolveInFolder(movedFile.getParent(), fileName).toString());
	                    }
	                }
	                
	                JSONObject result = new JSONObject();
	                // After resizing, fileName holds the last resized name, e.g.
	                // "Custom_HeadLogo_single_tablet_temp.png" for HEADERLOGO_SINGLE, while
	                // content_url below still points at the moved upload.
	                result.put("name",fileName); // new name of the file, may differ from original name
	                // destPath is the placeholder-resolved folder below the root directory, so
	                // this gives e.g. "custom/logo/single_logo_original.png".
	                result.put("content_url",destPath + movedFile.getFileName()); // path where file can be accessed
	                
	                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("file");
	                er.addMessages(new EntityMessages());
	                er.setData(result);
	                return new APIResult(er);
                }
                finally
                {
                	// Runs on success and on any exception after authorization, releasing the
                	// header logo lock where one was taken.
                	fileUpload.postListener();
                }
            }
            else {
                throw new SDPAPIException(4001); // invalid for
            }
        }
        
        return super.handleOperation(apiRequest);
    }

    /**
     * Resolves fileName under folder and normalizes it; a result outside the folder or equal to it
     * gives 4001, e.g. "../a.png" under custom/logo normalizes to custom/a.png and is refused.
     */
    private static Path resolveInFolder(Path folder, String fileName) throws SDPAPIException {
        Path base = folder.toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new SDPAPIException(4001);
        }
        return target;
    }

    /**
     * How an upload is named: the name AttachmentUtil returns for the uploaded name, a random
     * name, or a fixed name chosen by the FileUpload constant.
     */
    public enum NameConfiguration {
        ORIGINAL_NAME, UNIQUE_NAME, CONSTANT_NAME
    }

    
    /**
     * Upload targets chosen by the "for" parameter; each holds a destination below the root
     * directory that may contain placeholders, a naming rule, and the sizes for resized copies,
     * where null means no image decoding and no resizing.
     */
    private enum FileUpload {
        LOGINCUSTOMIZATION("custom/login/", NameConfiguration.ORIGINAL_NAME, null),
        REPORTANISSUE("bin/Attachments/Support/$(current_user)/", NameConfiguration.ORIGINAL_NAME, null),
        // headerlogos
        HEADERLOGO_SINGLE("custom/logo/", NameConfiguration.CONSTANT_NAME, new ImageUtil.Dimension[]{Dimension.D155x38, Dimension.D640x200, Dimension.D960x300}) {
            // With no size this returns the stored original's name; 640x200 and 960x300 map to the
            // mobile and tablet names and any other size to the web name.
            @Override
            public String getFileName(String name, String ext, Dimension dimensions) {
                if (dimensions == null) {
                    return "single_logo_original" + ext;
                }
                else {
                    String suffix = "web_temp";
                    if (Dimension.D640x200 == dimensions) {
                        suffix = "mobile_temp";
                    }
                    else if (Dimension.D960x300 == dimensions) {
                        suffix = "tablet_temp";
                    }
                    return "Custom_HeadLogo_single_" + suffix + ext;
                }
            }
        },
        HEADERLOGO_MULTI_WEB("custom/logo/", NameConfiguration.CONSTANT_NAME, new ImageUtil.Dimension[]{Dimension.D155x38}) {
            @Override
            public String getFileName(String name, String ext, Dimension dimensions) {
                if (dimensions == null) {
                    return "ds_logo_web_original" + ext;
                }
                else {
                    return "Custom_HeadLogo_ds_web_temp" + ext;
                }
            }
        },
        HEADERLOGO_MULTI_MOBILE_LIGHT_MODE("custom/logo/", NameConfiguration.CONSTANT_NAME, new ImageUtil.Dimension[]{Dimension.D640x200}) {
            @Override
            public String getFileName(String name, String ext, Dimension dimensions) {
                if (dimensions == null) {
                    return "ds_logo_mobile_light_mode_original" + ext;
                }
                else {
                    return "Custom_HeadLogo_ds_mobile_light_mode_temp" + ext;
                }
            }
        },
        HEADERLOGO_MULTI_MOBILE_DARK_MODE("custom/logo/", NameConfiguration.CONSTANT_NAME, new ImageUtil.Dimension[]{Dimension.D640x200}) {
            @Override
            public String getFileName(String name, String ext, Dimension dimensions) {
                if (dimensions == null) {
                    return "ds_logo_mobile_dark_mode_original" + ext;
                }
                else {
                    return "Custom_HeadLogo_ds_mobile_dark_mode_temp" + ext;
                }
            }
        },
        HEADERLOGO_MULTI_TABLET_LIGHT_MODE("custom/logo/", NameConfiguration.CONSTANT_NAME, new ImageUtil.Dimension[]{Dimension.D960x300}) {
            @Override
            public String getFileName(String name, String ext, Dimension dimensions) {
                if (dimensions == null) {
                    return "ds_logo_tablet_light_mode_original" + ext;
                }
                else {
                    return "Custom_HeadLogo_ds_tablet_light_mode_temp" + ext;
                }
            }
        },
        HEADERLOGO_MULTI_TABLET_DARK_MODE("custom/logo/", NameConfiguration.CONSTANT_NAME, new ImageUtil.Dimension[]{Dimension.D960x300}) {
            @Override
            public String getFileName(String name, String ext, Dimension dimensions) {
                if (dimensions == null) {
                    return "ds_logo_tablet_dark_mode_original" + ext;
                }
                else {
                    return "Custom_HeadLogo_ds_tablet_dark_mode_temp" + ext;
                }
            }
        };

        private final String destinationPath;
        private final NameConfiguration nameConfig;
        private final Dimension[] dimensions;

        public Dimension[] getDimensions() {
            return dimensions;
        }

        public NameConfiguration getNameConfig() {
            return nameConfig;
        }

        FileUpload(String toFilePath, NameConfiguration nameConstant, Dimension[] dimensions) {
            destinationPath = toFilePath;
            nameConfig = nameConstant;
            this.dimensions = dimensions;
        }

        /**
         * Default naming keeps the uploaded base name and appends the size when one is given, e.g.
         * "logo", ".png" and 155x38 give "logo_155x38.png".
         */
        public String getFileName(String name, String ext, Dimension dimensions) {
            if (dimensions != null) {
                return name + "_" + dimensions.width + "x" + dimensions.height + ext;
            }
            else {
                return name + ext;
            }
        }

        /**
         * Only CONSTANT_NAME targets delete anything. For "single_logo_original.png" the base is
         * "single_logo_original.", so "single_logo_original.jpg" is removed while the exact name
         * is kept for the move or write to replace; when listFiles returns null nothing is
         * deleted, and failed deletes are only logged.
         */
        public void deleteFileWithBaseName(String name) {
            if (nameConfig == NameConfiguration.CONSTANT_NAME) {
                String path = destinationPath;
                String absolutePath = SDDataManager.getInstance().getRootDir() + path;
                File folder = new File(absolutePath);

                // the base name is everything up to and including the last '.'
                final String baseName = name.substring(0, name.lastIndexOf(".") + 1);
                // delete all files in this folder that start with baseName but are not 'name' itself

                File[] files = folder.listFiles(
                    new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            String fileName = file.getName();
                            return fileName.startsWith(baseName) && !fileName.equals(name);
                        }
                    }
                );

                if (files != null) {
                    for (File file : files) {
                        if (!file.delete()) {
                            logger.log(Level.WARNING, "FileHandler :Unable to delete file: " + file.getAbsolutePath() );
                        }
                    }
                }

            }
        }
        /**
         * Each match of PLACEHOLDER_REGEX, such as REPORTANISSUE's "$(current_user)" segment, is
         * replaced by its autoFill value for an ADD. The matcher scans the unmodified template, so
         * inserted values are not searched again.
         */
        public String getDestinationPath() throws Exception
        {
        	String transformedPath = destinationPath;
        	 for(Matcher matcher = AdditionalFieldUtil.PLACEHOLDER_REGEX.matcher(transformedPath);matcher.find();) {
                 String placeHolder = matcher.group();
                 String replacedValue = PlaceHolderUtil.autoFill(placeHolder, null, EntityOperation.ADD).toString();
                 transformedPath = transformedPath.replace(placeHolder, replacedValue);
             }
            return transformedPath;
        	
        }
        /**
         * Only header logo targets release the lock taken in isAuthorized.
         */
        public void postListener() throws Exception
        {
        	logger.log(Level.INFO, "Inside FileHandler.postListener");
        	if (name().startsWith("HEADERLOGO")) {
        		ServiceDeskUtil.getInstance().unlockThreadForHeaderLogoUpload();
				}
        	
        }
        /**
         * Header logo uploads are refused on demo builds and otherwise allowed only when the lock
         * is obtained; other targets always pass.
         */
        protected boolean isAuthorized(APIRequest request, String module, UploadedFileItem file) throws Exception
        {
        	logger.log(Level.INFO, "Inside FileHandler.isAuthorized");
            if (name().startsWith("HEADERLOGO")) {
            	 if(SDDataManager.getInstance().isDemoBuild()) {
                 	return false;
                 }
            	 return  ServiceDeskUtil.lockThreadForHeaderLogoUpload();
            		
            }
            return true;
        	
        }
    }
}
