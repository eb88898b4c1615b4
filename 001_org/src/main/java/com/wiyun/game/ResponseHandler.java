/*
 * Routes each completed server response into shared static state held by WiGame, ServerClient,
 * GameCache and LeaderboardStore. Every response passes through up to three stages in order. First
 * comes request bookkeeping: finish, fail, or start a new login on a 401. Next, the type-6
 * response, which carries a LoginResponse, gets its own handling. Last, a per-type switch runs
 * only while resp.shouldNotify is still true. Results reach the UI only as numbered messages
 * posted to WiGame.handler, and each successful response restarts a five-minute delayed message 6.
 */
package com.wiyun.game;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.wiyun.game.net.ApiResponse;
import com.wiyun.game.net.ResponseListener;
import com.wiyun.game.model.api.Leaderboard;
import com.wiyun.game.model.api.LoginResponse;
import com.wiyun.game.model.api.SettingsResponse;
import com.wiyun.game.model.api.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields of its own, so everything it reads or writes is static state elsewhere, and the
 * order of the stages inside onResponse matters.
 */
class ResponseHandler implements ResponseListener {
    @Override
    public void onResponse(ApiResponse resp) {
        // Responses that arrive before initialization are dropped entirely, including the
        // rescheduling of message 6 at the end.
        if (!WiGame.initialized) return;
        
        // Type 6 skips this bookkeeping; its own failure path calls failRequest further down.
        if (resp.type != 6) {
            if (resp.failed) {
                // A 401 clears the session key. Auth-exempt types just finish. Any other type has
                // its notification suppressed, so the switch below is skipped, and a login is
                // started for the current user id.
                if (resp.statusCode == 401) {
                    WiGame.setSessionKey(null);
                    if (ServerClient.isAuthExempt(resp.type)) {
                        ServerClient.finishRequest(resp.type);
                    } else {
                        resp.shouldNotify = false;
                        ServerClient.login(WiGame.myself.getId());
                    }
                } else {
                    // Any failure code other than 401 fails the request.
                    ServerClient.failRequest(resp.type);
                }
            } else {
                ServerClient.finishRequest(resp.type);
            }
        }
        
        if (resp.type == 6) {
            // Cleared before branching so that both the success and the failure path leave the
            // flag false.
            WiGame.setLoggingIn(false); //reset the logging in flag
        	
            // On failure the cache is cleared before the request is failed. A 403 clears the
            // stored account and shows the forbidden screen, and a 406 posts message 13. Any other
            // code posts message 2 unless login toasts are hidden or the login ran in the
            // background. Message 1001 is posted in every failure case.
            if (resp.failed) {
                //clear cache
                ServerClient.clearCache();

                ServerClient.failRequest(resp.type);

                if (resp.statusCode == 403) {
                    WiGame.clearAccount();
                    WiGame.showForbidden();
                } else if (resp.statusCode == 406) {
                    WiGame.handler.sendEmptyMessage(13);
                } else {
                	if (!WiGame.hideLoginToast && !WiGame.backgroundLogin) {
                		WiGame.handler.sendEmptyMessage(2);
                	}
                	
                }
                
                WiGame.handler.sendEmptyMessage(1001);
            } else {
                // On success, resp.data is cast to LoginResponse. Its id and username are
                // persisted, its profile fields are copied into myself, and status is forced to 1.
                LoginResponse r = (LoginResponse) resp.data;
                WiGame.setSessionKey(r.getSessionKey());
                WiGame.saveUserId(r.getUserId());
                WiGame.saveUsername(r.getUsername());

                WiGame.myself.setId(r.getUserId());
                WiGame.myself.setAvatarUrl(r.getAvatarUrl());
                WiGame.myself.setName(r.getUsername());
                WiGame.myself.setHonor(r.getHonor());
                WiGame.myself.setAppCount(r.getAppCount());
                WiGame.myself.setFriendCount(r.getFriendCount());
                WiGame.myself.setStatus(1);
                WiGame.myself.setExperience(r.getExperience());
                WiGame.myself.setFemale(r.isFemale());
                WiGame.myself.setDescription(r.getDescription());
                WiGame.myself.setCoins(r.getCoins());
                // Resetting the four last-seen counters to 0 means that the next type-14 refresh
                // treats any nonzero count as a change and may show the pending toast.
                WiGame.cachedUsers = null;
                WiGame.lastAppPendingChallengeCount = WiGame.lastUnreadMessageCount = WiGame.lastNoticeCount = WiGame.lastPendingFriendCount = 0;

                // Stores a user_id cookie for the service domain in the shared WebView cookie
                // store.
                CookieManager.getInstance().setCookie("http://wiyun.com", String.format("user_id=%s;domain=%s", WiGame.getCookieUserId(), "wiyun.com"));
                WiGame.onLoggedIn();
                
                if (!WiGame.hideLoginToast && !WiGame.backgroundLogin) {
                	WiGame.handler.sendEmptyMessage(1);
                }

                // The queue is flushed only after the new session key has been stored above.
                ServerClient.flushQueue();
                ServerClient.refreshUser(WiGame.myself.getId());
                
                // GameCache is loaded before its sync version is read. When the local and server
                // versions differ in any way, sync data is fetched; either way a SyncTask then
                // runs and message 1000 is posted.
                GameCache.load();
                final String localSyncVersion = GameCache.getSyncVersion();
                WiGame.syncVersion = r.getSyncVersion();
                // the server has a newer version than the local one
                if (!localSyncVersion.equals(WiGame.syncVersion)) {
                	ServerClient.fetchSyncData(null);
                }
                
                new SyncTask().sync();
                WiGame.handler.sendEmptyMessage(1000);
            }
            
            // Reached after both the success and the failure outcome of type 6.
            WiGame.setHideWelcomeBackToast(true);
        }

        // Any earlier step that set shouldNotify to false skips this whole switch for the
        // response.
        if (resp.shouldNotify) {
            switch (resp.type) {
            case 8:
                // settingsLoaded is set even on failure so that checkReady can proceed. A failed
                // settings request leaves the SDK disabled and restricted. On success, resp.extra
                // is decoded and applied as settings.
                WiGame.settingsLoaded = true;
                
                if (!resp.failed) {
                    SettingsResponse sr = (SettingsResponse) resp.data;
                    LeaderboardStore.setLeaderboards(sr.getLeaderboards());
                    LeaderboardStore.setAchievements(sr.getAchievements());
                    WiGame.enabled = sr.isEnabled();
                    WiGame.restricted = sr.isRestricted();
                    WiGame.applySettings(StringUtils.decode((String) resp.extra));
                } else {
                    WiGame.enabled = false;
                    WiGame.restricted = true;
                }

                WiGame.checkReady();
                break;
            case 3:
                // A String in data is not treated as a user list, and the cache is left unchanged.
                if (!resp.failed && !(resp.data instanceof String)) {
                    WiGame.cachedUsers = (ArrayList<UserInfo>) resp.data;
                }
                break;
            case 4:
                //cache search result
                if (!resp.failed && !(resp.data instanceof String)) {
                    WiGame.cachedUsers = (ArrayList<UserInfo>) resp.data;
                    // Exactly one match is taken as the current user: its name, id and avatar are
                    // copied into myself and a login is started for that id. Zero or several
                    // matches are only cached.
                    if (WiGame.cachedUsers.size() == 1) {
                        UserInfo user = WiGame.cachedUsers.get(0);
                        WiGame.myself.setName(user.getName());
                        WiGame.myself.setId(user.getId());
                        WiGame.myself.setAvatarUrl(user.getAvatarUrl());
                        
                        ServerClient.login(WiGame.getMyId());
                    }
                }
                // userLookupDone is set whether or not the search failed, so that checkReady is
                // not blocked by a failed lookup.
                WiGame.userLookupDone = true;
                
                WiGame.checkReady();
                resp.shouldNotify = false;
                break;
            case 7:
                resp.shouldNotify = false;
                // refresh only if the last fetch is more than a minute old
                if (System.currentTimeMillis() - WiGame.lastUserFetchTime > 60000L) {
                    ServerClient.refreshUser(WiGame.getMyId());
                }
                break;
            case 14:
                if (!resp.failed) {
                	WiGame.lastUserFetchTime = System.currentTimeMillis();
                    UserInfo userFound = (UserInfo) resp.data;
                    // Only a profile whose id matches myself updates local state. Profiles of
                    // other users are still forwarded as message 1004.
                    if (userFound.getId().equals(WiGame.myself.getId())) {
                        WiGame.myself.setName(userFound.getName());
                        WiGame.myself.setHonor(userFound.getHonor());
                        WiGame.myself.setCoins(userFound.getCoins());
                        WiGame.myself.setAppCount(userFound.getAppCount());
                        WiGame.myself.setStatus(userFound.getStatus());
                        WiGame.myself.setFriendCount(userFound.getFriendCount());
                        WiGame.myself.setLatitude(userFound.getLatitude());
                        WiGame.myself.setLongitude(userFound.getLongitude());

                        WiGame.myself.setPendingFriendCount(userFound.getPendingFriendCount());
                        WiGame.myself.setPendingSharingCount(userFound.getPendingSharingCount());
                        WiGame.myself.setUnreadMessageCount(userFound.getUnreadMessageCount());
                        WiGame.myself.setPendingChallengeCount(userFound.getPendingChallengeCount());
                        WiGame.myself.setAppPendingChallengeCount(userFound.getAppPendingChallengeCount());
                        WiGame.myself.setNoticeCount(userFound.getNoticeCount());

                        WiGame.myself.setDescription(userFound.getDescription());
                        WiGame.myself.setFemale(userFound.isFemale());
                        
                        //if no request is pending, toast when the counts change.
                        if (WiGame.pendingRequest == null) {
                            int pendingFriendRequests = userFound.getPendingFriendCount();
                            int pendingChallenges = userFound.getAppPendingChallengeCount();
                            int unreadMsg = userFound.getUnreadMessageCount();
                            int notice = userFound.getNoticeCount();
                            
							if (pendingFriendRequests != WiGame.lastPendingFriendCount
									|| pendingChallenges != WiGame.lastAppPendingChallengeCount
									|| unreadMsg != WiGame.lastUnreadMessageCount
									|| notice != WiGame.lastNoticeCount) {
						        WiGame.lastPendingFriendCount = pendingFriendRequests;
						        WiGame.lastAppPendingChallengeCount = pendingChallenges;
						        WiGame.lastUnreadMessageCount = unreadMsg;
						        WiGame.lastNoticeCount = notice;
                                if (!WiGame.hidePendingToast) {
                                	WiGame.showPendingToast(WiGame.context);
                                }
                            }
                        }

                        // When the server and local URLs differ, the local URL is replaced and the
                        // cached "p_<id>" image is evicted. Null counts as "".
                        String serverAvatarUrl = userFound.getAvatarUrl() == null ? "" : userFound.getAvatarUrl();
                        String localAvatarUrl = WiGame.myself.getAvatarUrl() == null ? "" : WiGame.myself.getAvatarUrl();
                        if (!localAvatarUrl.equals(serverAvatarUrl)) {
                            WiGame.myself.setAvatarUrl(serverAvatarUrl);
                            WiGame.imageCache.evict(StringUtils.concat("p_", WiGame.myself.getId()));
                        }
                        
                        // The flag is set only for the current user's own profile.
                        WiGame.userInfoLoaded = true;
                    }
                    
                    
                    // The whole response goes out as message 1004 on success and as 1005 on
                    // failure.
                    Message msg = Message.obtain(WiGame.handler, 1004, resp);
                    WiGame.handler.sendMessage(msg);
                } else {
                	Message msg = Message.obtain(WiGame.handler, 1005, resp);
                    WiGame.handler.sendMessage(msg);
                }
                break;
            case 25:
                if (!resp.failed) {
                    // Both outcomes forward the request's user_id parameter, as 1008 on success or
                    // 1009 on failure.
                    Message msg = Message.obtain(WiGame.handler, 1008, resp.getParam("user_id"));
                    WiGame.handler.sendMessage(msg);
                } else {
                	Message msg = Message.obtain(WiGame.handler, 1009, resp.getParam("user_id"));
                    WiGame.handler.sendMessage(msg);
                }
                break;
            case 26:
                if (!resp.failed) {
                    ServerClient.refreshUser(WiGame.getMyId());
                }
                break;
            case 2:
                if (!resp.failed) {
                    String user_id = resp.getParam("user_id");
                    // Acts only when the request's user_id is non-empty and equals the current id.
                    // In that case it sends an EXIT broadcast to registered receivers only,
                    // deletes the stored id file, clears login state and resets the client, in
                    // that order.
                    if (!TextUtils.isEmpty(user_id) && 
                            WiGame.getMyId().equals(user_id)) {
                        Intent broadcast = new Intent("com.wiyun.game.EXIT");
                        broadcast.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                        WiGame.context.sendBroadcast(broadcast);
                        (new File(WiGame.context.getFilesDir(), "wiyun_id")).delete();
                        WiGame.clearLogin();

                        ServerClient.reset();
                    }
                }
                break;
            case 17:
                if (!resp.failed) {
                    String name = resp.getParam("username");
                    // An empty or missing username parameter leaves the name unchanged.
                    if (!TextUtils.isEmpty(name)) {
                        WiGame.myself.setName(name);
                        //remember valid username
                        WiGame.saveUsername(name);
                    }
                }
                break;
            case 18:                    
                if (!resp.failed) {
                    // Evicts the same p_<id> image-cache key that the avatar comparison above
                    // uses.
                    WiGame.imageCache.evict(StringUtils.concat("p_", WiGame.getMyId()));
                }
                break;
            case 23:
                if (!resp.failed) {
                    Message msg = Message.obtain(WiGame.handler, 1006, resp);
                    WiGame.handler.sendMessage(msg);
                } else {
                	Message msg = Message.obtain(WiGame.handler, 1007, resp);
                    WiGame.handler.sendMessage(msg);
                }
                break;
            case 12:
                // Records are matched by resp.tag. An unknown tag skips everything in this case,
                // including the toasts, message 1012 and the save.
                WiGame.Record record = WiGame.findRecord(resp.tag);
                if (record != null) {
                    if (!resp.failed) { //successfully submitted
                        record.submitted = true;
                    }
                    
                    // if the leaderboard is highscore mode, cache the high score
                    if (!resp.failed) {
                    	String leaderboardId = resp.getParam("leaderboard_id");
                    	int score = StringUtils.toInt(resp.getParam("score"));
                    	Leaderboard lb = LeaderboardStore.findLeaderboard(leaderboardId);
                    	if (lb != null && lb.isHighScoreMode()) {
                    		int highScore = GameCache.getHighScore(leaderboardId);
                    		// In high-score mode only a larger score replaces the cached value.
                    		// With 500 cached, a submitted 700 is stored, while a submitted 400
                    		// keeps 500.
                    		if (score > highScore) {
                    			GameCache.setHighScore(leaderboardId, score);
                    		}
                    	}
                    }
                    
                    if (!resp.failed) {
                        // Message 1012 carries the parsed score as arg1, resp.value as arg2 and
                        // the leaderboard id as obj.
                        Message msg = WiGame.handler.obtainMessage(1012, 
                                StringUtils.toInt(resp.getParam("score")), resp.value, 
                                resp.getParam("leaderboard_id"));
                        WiGame.handler.sendMessage(msg);
                        if (!WiGame.hideScoreToast) {
                        	Message newMsg = WiGame.handler.obtainMessage(7, resp);
                        	WiGame.handler.sendMessage(newMsg);
                        }
                    } else {
                        if (!WiGame.hideScoreToast) {
                        	WiGame.handler.sendEmptyMessage(8);
                        }
                    }
                    // The record is saved after both outcomes, so a failed submission is cached
                    // with submitted still unset.
                    GameCache.saveRecord(record);
                }
                break;
            case 41:
            	WiGame.Achievement achievement = WiGame.findAchievement(resp.getParam("achievement_id"));
            	// The achievement is marked synced only on success but is saved whenever it was
            	// found, and it is then removed from the pending list.
            	if (!resp.failed && achievement != null) { 
            		achievement.synced = true; // mark it as sync'ed
            		if (WiGame.isLoggedIn()) {
            			// refresh local user data
            			ServerClient.refreshUser(WiGame.getMyId());
            		}
            	}
            	if (achievement != null) {
            		GameCache.saveAchievement(achievement);
            	}
            	resp.shouldNotify = false;
            	if (WiGame.pendingAchievements != null) {
            		WiGame.pendingAchievements.remove(achievement);
            	}
            	break;
            case 51:
            	if (!resp.failed && WiGame.isLoggedIn()) {
            		ServerClient.refreshUser(WiGame.getMyId());
            	}
            	break;
            case 53:
            	// A failed purchase is saved to GameCache. Both outcomes hand the pending purchase
            	// back through message 1013 before the field is cleared; the message keeps the
            	// reference.
            	if (resp.failed) {
            		WiGame.handler.sendEmptyMessage(5);
            		GameCache.savePurchase(WiGame.pendingPurchase);
            	} else {
            		WiGame.handler.sendEmptyMessage(4);
            		if (WiGame.isLoggedIn()) {
                		ServerClient.refreshUser(WiGame.getMyId());
                	}
            	}
            	// pass the purchase back
            	Message msg = Message.obtain(WiGame.handler, 1013, WiGame.pendingPurchase);
            	WiGame.handler.sendMessage(msg);
            	
            	resp.shouldNotify = false;
            	WiGame.pendingPurchase = null;
            	break;
            case 77:
                if (!resp.failed) {
                    // On success, resp.value is taken as the new coin balance.
                    WiGame.myself.setCoins(resp.value);
                }
                break;
            case 86:
            	if (!resp.failed) {
            		String syncVersion = GameCache.getSyncVersion();
            		String newSyncVersion = (String) resp.extra;
            		// Sync data is replaced only when the version in resp.extra differs from the
            		// cached one, and the new version is stored after the data.
            		if (!syncVersion.equals(newSyncVersion)) {
            			GameCache.saveSyncData((List) resp.data);
            			GameCache.setSyncVersion(newSyncVersion);
            		}
            	}
            	break;
            case 87:
            	if (!resp.failed) {
            		GameCache.setSyncVersion((String) resp.data);
            	}
            	break;
            case 88:
            	if (!resp.failed) {
            		// Pending and synced entries are both cleared before the version from
            		// resp.data is stored.
            		GameCache.clearPending();
            		GameCache.clearSynced();
            		GameCache.setSyncVersion((String) resp.data);
            	}
            	break;
            case 90:
                if (!resp.failed) {
                	// The same list object is kept: it is created lazily, then emptied and
                	// refilled from resp.data.
                	if (WiGame.challenges == null) {
            			WiGame.challenges = new ArrayList<>();
            		}
            		WiGame.challenges.clear();
                    WiGame.challenges.addAll((ArrayList) resp.data);
                }
            	break;
            default:
                break;
            }        	
        }
        
        // Only a success restarts the five-minute message 6. Removing any queued copy first keeps
        // at most one pending from this path.
        if (!resp.failed) {
            WiGame.handler.removeMessages(6);
            WiGame.handler.sendEmptyMessageDelayed(6, 5 * 60 * 1000);
        }
    }
}
