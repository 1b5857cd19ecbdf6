package unnamed;

/**
 * 退出登录：会话列表和通讯录清空当前帐号的数据
 */
public class LogoutEvent {
}
