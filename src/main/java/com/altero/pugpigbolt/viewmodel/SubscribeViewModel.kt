/*
 * Exposes the subscription levels, the features of the selected level and the purchasable
 * subscriptions as LiveData, all drawn from Auth. Setting selectedLevelIndex reloads features and
 * subscriptions. The init block sets that index from the group's initial level, publishes the
 * level list and registers an auth listener keyed by this view model's hashCode, which onCleared
 * removes with the same key. Without a level group, only subscriptions are loaded, unfiltered.
 */
package com.altero.pugpigbolt.viewmodel

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.net.Auth
import com.altero.pugpigbolt.util.StringUtils

class SubscribeViewModel : ViewModel() {
    private val auth: Auth = App.getAuth()
    private val subscriptionLevelGroup: BoltConfig.SubscriptionLevelGroup? = auth.getSubscriptionLevelGroup()
    val isEligibleForThirdPartySignIn: Boolean = auth.isEligibleForThirdPartySignIn()
    private var currentlySubscribedLevel: BoltConfig.SubscriptionLevel? = auth.getCurrentlySubscribedLevel()
    private val _levels = MutableLiveData<List<Level>>()
    val levels: LiveData<List<Level>>
        get() = _levels
    /**
     * The setter skips reloading when the value is unchanged, so assigning the same index twice
     * does no work.
     */
    var selectedLevelIndex = -1
        set(value) {
            if (field != value) {
                field = value
                loadFeatures()
                loadSubscriptions()
            }
        }
    /**
     * Holds every feature granted by any level, deduplicated in first-seen order, so each level
     * shows the same feature rows.
     */
    private val allFeatures: LinkedHashSet<String> = LinkedHashSet(subscriptionLevelGroup?.subscriptionLevels?.flatMap { it.grantedFeatures } ?: listOf())
    private val _features = MutableLiveData<List<Feature>>()
    val features: LiveData<List<Feature>>
        get() = _features
    private val _subscriptions = MutableLiveData<List<Subscription>>()
    val subscriptions: LiveData<List<Subscription>>
        get() = _subscriptions

    init {
        subscriptionLevelGroup?.run {
            // Assigning this runs the setter's loads. If initialLevel is absent, indexOf gives -1,
            // which equals the starting value, so nothing loads.
            selectedLevelIndex = subscriptionLevels.indexOf(initialLevel)

            _levels.postValue(subscriptionLevels.map {
                Level(it.name, it.name == currentlySubscribedLevel?.name)
            })

            auth.addOnAuthChanged(this@SubscribeViewModel.hashCode()) { _ ->
                if (currentlySubscribedLevel != auth.getCurrentlySubscribedLevel()) {
                    currentlySubscribedLevel = auth.getCurrentlySubscribedLevel()
                    _levels.postValue(subscriptionLevels.map { level ->
                        Level(level.name, level.name == currentlySubscribedLevel?.name)
                    })
                }
            }
        } ?: loadSubscriptions()
    }

    private fun getSelectedLevel(): BoltConfig.SubscriptionLevel? {
        return subscriptionLevelGroup?.subscriptionLevels?.get(selectedLevelIndex)
    }

    override fun onCleared() {
        super.onCleared()
        if (subscriptionLevelGroup != null) {
            auth.removeOnAuthChanged(hashCode())
        }
    }

    private fun loadFeatures() {
        getSelectedLevel()?.run {
            // A feature is enabled when the selected level grants it. For example, a feature
            // granted only by another level appears but is disabled.
            _features.postValue(allFeatures.map {
                Feature(
                    it,
                    StringUtils.getNamedLocalisableString("subscribe_subscription_feature_${it}_description"),
                    grantedFeatures.contains(it)
                )
            })
        }
    }

    private fun loadSubscriptions() {
        _subscriptions.postValue(
            if (getSelectedLevel() != null) {
                // When the selected level is the one already held, a single marker entry without
                // prices replaces the purchase options.
                if (getSelectedLevel()?.name == currentlySubscribedLevel?.name) {
                    listOf(Subscription(SUBSCRIBED_TO_LEVEL_ID, null, null))
                } else {
                    // Offers only those active subscription ids that appear in the selected
                    // level's subs.
                    auth.getActiveSubscriptionIds()
                        .filter { getSelectedLevel()!!.subs.contains(it) }
                        .map { subscriptionForId(it) }
                }
            } else {
                auth.getActiveSubscriptionIds().map { subscriptionForId(it) }
            }
        )
    }

    /**
     * Price and follow-on text come from localised strings keyed by id, with the auth product
     * pricing values substituted in.
     */
    private fun subscriptionForId(id: String): Subscription {
        return Subscription(
            id,
            StringUtils.getNamedLocalisableStringWithSubstitutions("subscribe_to_$id", auth.productPricingSubstitutions()),
            StringUtils.getNamedLocalisableStringWithSubstitutions("thereafter_for_$id", auth.productPricingSubstitutions())
        )
    }

    fun subscribe(activity: Activity, id: String) {
        auth.storeSubscribe(activity, id)
    }

    fun updateSubscriptions() {
        // Subscriptions are rebuilt only after auth calls back, so the lists reflect the updated
        // subscription data.
        auth.updateSubscriptions(fun () {
            loadSubscriptions()
        })
    }

    data class Level(val id: String, val subscribed: Boolean)

    data class Feature(
        val id: String,
        val text: String,
        val enabled: Boolean
    )

    data class Subscription(
        val id: String,
        val price: String?,
        val smallPrint: String?
    )

    companion object {
        /**
         * This id marks the entry that says the selected level is already subscribed.
         */
        const val SUBSCRIBED_TO_LEVEL_ID = "com.altero.pugpigbolt.viewmodel.SubscribeViewModel.SUBSCRIBED_TO_LEVEL_ID"
    }
}
