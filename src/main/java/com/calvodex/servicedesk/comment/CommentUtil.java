package com.calvodex.servicedesk.comment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

/**
 * Comments on records: the record they belong to, the users mentioned in them (@[userId] in the
 * content), the comment counts of solutions (Solution COMMENT_COUNT) and the notices they cause.
 */
public class CommentUtil {

    private static final CommentUtil INSTANCE = new CommentUtil();
    private static final Pattern MENTION = Pattern.compile("@\\[(\\d+)\\]");

    public static CommentUtil getInstance() {
        return INSTANCE;
    }

    public String getParentEntity(APIRequest request) {
        NavigationInfo info = request.navigationInfo;
        return info == null || info.getParentEntity() == null ? null : info.getParentEntity().getName();
    }

    /** Whether the record's module has the comment config (ModuleConfiguration group "comments"). */
    public boolean isConfigSupported(String config, APIRequest request) throws Exception {
        String parent = getParentEntity(request);
        return parent != null && CommonUtil.getInstance().isConfigSupported(config, null, parent, "comments");
    }

    /** Puts the users mentioned in the comment's content into the request ("mentions"). */
    public void handleMentions(EntityEvent event) {
        List<Long> mentions = new ArrayList<>();
        Matcher matcher = MENTION.matcher(event.new_beanobj.optString("content", ""));
        while (matcher.find()) {
            Long userId = Long.valueOf(matcher.group(1));
            if (!mentions.contains(userId)) {
                mentions.add(userId);
            }
        }
        event.request.setTransientValue("mentions", mentions);
    }

    /** Counts the added or deleted comment on its solution. */
    public void updateSolCommentCount(EntityEvent event, EventType type) throws Exception {
        Long solutionId = event.request.navigationInfo.getParentId();
        SelectQuery sq = new SelectQueryImpl(new Table("Solution"));
        sq.addSelectColumn(Column.getColumn("Solution", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);
        if (dobj.isEmpty()) {
            return;
        }
        Row row = dobj.getFirstRow("Solution");
        long count = row.get("COMMENT_COUNT") == null ? 0L : ((Number) row.get("COMMENT_COUNT")).longValue();
        row.set("COMMENT_COUNT", Math.max(0L, count + (type == EventType.ADD ? 1 : -1)));
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }

    /** Marks the comment's record as commented for the triggers that watch it (transient "commentTrigger"). */
    public void handleCustomtriggers(EntityEvent event) {
        event.request.setTransientValue("commentTrigger", event.getType());
    }

    /** Notifies the mentioned users (comment-mention) and the owner of the replied comment (comment-reply). */
    public void sendNotifications(CommentBean bean, NavigationInfo navigationInfo, List<String> types) throws Exception {
        String module = navigationInfo.getParentEntity().getName();
        Long recordId = navigationInfo.getParentId();
        for (String type : types) {
            List<Long> users = new ArrayList<>();
            if ("comment-mention".equals(type) && bean.getMentions() != null) {
                users.addAll(bean.getMentions());
            } else if ("comment-reply".equals(type) && bean.getParentBean() != null) {
                users.add(bean.getParentBean().getCommentOwner());
            }
            users.remove(bean.getCommentOwner());
            TechnicianSpaceUtil.getInstance().addUsersNotification(module, recordId, type, bean.getCommentOwner(), users, null);
        }
    }
}
