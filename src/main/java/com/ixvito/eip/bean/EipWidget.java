/*
 * Describes one widget: the system it belongs to, a display name in several language fields, its
 * url, size, order and embed flag, and its access settings (a no-limit flag, permitted groups and
 * directly granted users). Most members are plain getters and setters. The exception is getName,
 * which does not return the name field; it passes the whole widget to
 * MultiLangUtils.getCurrLocaleValue and returns the value chosen for the current locale.
 * getUniqueFields declares url and nameEn as the identifying fields.
 */
package com.ixvito.eip.bean;

import com.ixvito.eip.util.MultiLangUtils;

import java.util.HashSet;
import java.util.Set;

public class EipWidget extends BaseBeanEx<String>{

    /**
     * Reads the disabled field declared in this class rather than the base class's own logic;
     * setDisabled below writes the same field, so change the two overrides together.
     */
    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    private EipSystem system;//所属系统

    public EipSystem getSystem() {
        return system;
    }

    public void setSystem(EipSystem system) {
        this.system = system;
    }

    /**
     * setName stores into this field, but getName does not read it directly, so the value set here
     * comes back from getName only if MultiLangUtils picks it.
     */
    private String name;//小工具名称
    private String nameZhTw;
    private String nameZhCn;
    private String nameEn;

    private String nameViVn;

    private String nameInId;

    private String nameJaJp;

    private String nameKoKr;

    private String url;//小工具路径
    private int height;
    private int width;
    private int seq;//顺序值
    private boolean embed;//是否嵌入
    private boolean noLimit;//不限域用户都有权限
    private boolean disabled;

    /**
     * Starts as an empty HashSet, as does directlyUsers, so a new widget yields an empty set
     * rather than null; the setters accept any set as given.
     */
    private Set<EipGroup> groups = new HashSet<>();//拥有此权限用户组

    private Set<EipUser> directlyUsers = new HashSet<EipUser>();

    public String getName() {
        return MultiLangUtils.getCurrLocaleValue(this);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameZhTw() {
        return nameZhTw;
    }

    public void setNameZhTw(String nameZhTw) {
        this.nameZhTw = nameZhTw;
    }

    public String getNameZhCn() {
        return nameZhCn;
    }

    public void setNameZhCn(String nameZhCn) {
        this.nameZhCn = nameZhCn;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameViVn() {
        return nameViVn;
    }

    public void setNameViVn(String nameViVn) {
        this.nameViVn = nameViVn;
    }

    public String getNameInId() {
        return nameInId;
    }

    public void setNameInId(String nameInId) {
        this.nameInId = nameInId;
    }

    public String getNameJaJp() {
        return nameJaJp;
    }

    public void setNameJaJp(String nameJaJp) {
        this.nameJaJp = nameJaJp;
    }

    public String getNameKoKr() {
        return nameKoKr;
    }

    public void setNameKoKr(String nameKoKr) {
        this.nameKoKr = nameKoKr;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isEmbed() {
        return embed;
    }

    public void setEmbed(boolean embed) {
        this.embed = embed;
    }

    public boolean isNoLimit() {
        return noLimit;
    }

    public void setNoLimit(boolean noLimit) {
        this.noLimit = noLimit;
    }

    public Set<EipGroup> getGroups() {
        return groups;
    }

    public void setGroups(Set<EipGroup> groups) {
        this.groups = groups;
    }

    public Set<EipUser> getDirectlyUsers() {
        return directlyUsers;
    }

    public void setDirectlyUsers(Set<EipUser> directlyUsers) {
        this.directlyUsers = directlyUsers;
    }

    /**
     * Reports url and nameEn to BaseBeanEx; nameEn here is the raw field, not the locale-dependent
     * result of getName.
     */
    @Override
    protected String[] getUniqueFields() {
        return new String[]{"url", "nameEn"};
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
