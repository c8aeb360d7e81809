/*
 * Renders a membership recharge screen: a tab row picks a MemberType, a responsive grid of plan
 * cards picks one Plan of that type, and a bottom bar passes the chosen plan to onPurchase.
 * RechargeScreen owns the only saveable state, the member type name and the plan id, and hands
 * values and setter lambdas down to MemberTypeTabs, RechargePlanSection and RechargePurchaseBar.
 * The effective plan is derived again on every composition, from the saved id if it is offered for
 * the current type and from defaultPlanFor otherwise. Plan cards and the purchase button share one
 * press-scale and color animation scheme taken from the ListenBondMotionProfile, and scaling is
 * switched off under reduced motion.
 */
package com.pelvania.mobile.profile

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.TextButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondValueAnimationSpec
import com.pelvania.mobile.app.rememberListenBondMotionProfile

/**
 * The card shape is used by both the plan cards and the empty-state surface, so the two look alike
 * in the same slot.
 */
private val RechargeCardShape = ListenBondShapes.corner16
private val RechargeButtonShape = ListenBondShapes.corner24

/**
 * Picks a plan in three tiers: the fixed continuous monthly id for the member type, then the first
 * plan flagged isRecommended, then the first plan in the list. An empty list gives null. For
 * example, PRO with plans [standard_yearly (recommended), pelvania_pro_monthly_continuous] returns
 * the second, because the id match is tried before the flag.
 */
internal fun defaultPlanFor(
    memberType: MemberType,
    plans: List<Plan>,
): Plan? {
    // The when has no else branch, so it compiles only while MemberType has exactly these two
    // entries; a new entry needs its own preferred id here.
    val preferredId = when (memberType) {
        MemberType.STANDARD -> "pelvania_standard_monthly_continuous"
        MemberType.PRO -> "pelvania_pro_monthly_continuous"
    }
    return plans.firstOrNull { it.id == preferredId }
        ?: plans.firstOrNull { it.isRecommended }
        ?: plans.firstOrNull()
}

/**
 * A missing key in plansByMemberType and an empty list behave the same way: the plan section shows
 * its empty state and the purchase button stays disabled. onPurchase is called only from the
 * purchase bar, and only with a non-null plan. The opt-in is there for CenterAlignedTopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RechargeScreen(
    onBack: () -> Unit,
    onPurchase: (Plan) -> Unit,
    plansByMemberType: Map<MemberType, List<Plan>> = RechargeScreenDefaults.plansByMemberType,
    modifier: Modifier = Modifier,
) {
    // The member type is kept as its enum name, a String that rememberSaveable can restore after
    // recreation. A name that matches no entry resolves to STANDARD.
    var selectedMemberTypeName by rememberSaveable { mutableStateOf("") }
    // Keyed on the name, so the lookup in entries reruns only when the saved name changes.
    val selectedMemberType = remember(selectedMemberTypeName) {
        MemberType.entries.firstOrNull { it.name == selectedMemberTypeName }
            ?: MemberType.STANDARD
    }
    // Null means no plan id has been stored yet; selectedPlan below still resolves to the default
    // plan in that case.
    var selectedPlanId by rememberSaveable { mutableStateOf<String?>(null) }
    val availablePlans = plansByMemberType[selectedMemberType].orEmpty()
    val defaultPlan = defaultPlanFor(selectedMemberType, availablePlans)
    // Fall back to the default plan when the saved selection is not offered for this member type.
    LaunchedEffect(selectedMemberType, plansByMemberType) {
        // Example: a PRO plan id is saved and the user switches to STANDARD. That id is not in the
        // STANDARD list, so the saved id becomes the STANDARD default. An id that is still offered
        // is kept.
        if (availablePlans.none { it.id == selectedPlanId }) {
            selectedPlanId = defaultPlan?.id
        }
    }
    // Because of this fallback, the highlighted card and the purchase bar agree even in the first
    // frame, before the LaunchedEffect has written the saved id.
    val selectedPlan = availablePlans.firstOrNull { it.id == selectedPlanId } ?: defaultPlan
    // The type always comes from MemberType.entries, so this index is never -1 here.
    val selectedTabIndex = MemberType.entries.indexOf(selectedMemberType)
    val colors = MaterialTheme.colorScheme
    val motion = rememberListenBondMotionProfile()

    // innerPadding is applied to the LazyColumn so that the list scrolls between the top bar and
    // the purchase bar instead of under them.
    Scaffold(
        modifier = modifier,
        topBar = {
            CenterAlignedTopAppBar(
                title = { RechargeTitle() },
                navigationIcon = { RechargeBackNavigation(onBack) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = colors.surface,
                    navigationIconContentColor = colors.onSurface,
                    titleContentColor = colors.onSurface,
                ),
            )
        },
        bottomBar = {
            RechargePurchaseBar(
                plan = selectedPlan,
                onPurchase = onPurchase,
                motionProfile = motion,
            )
        },
        containerColor = colors.surface,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(
                start = RechargeSpacing.content,
                top = RechargeSpacing.grid,
                end = RechargeSpacing.content,
                bottom = RechargeSpacing.section,
            ),
            verticalArrangement = Arrangement.spacedBy(RechargeSpacing.section),
        ) {
            // A tab click writes only the type name. Fixing a plan id that no longer fits is left
            // to the LaunchedEffect above.
            item {
                MemberTypeTabs(
                    selectedMemberType = selectedMemberType,
                    selectedTabIndex = selectedTabIndex,
                    onMemberTypeSelected = { selectedMemberTypeName = it.name },
                )
            }
            item {
                // The section gets selectedPlan?.id rather than the raw saved id, so the highlight
                // follows the default-plan fallback.
                RechargePlanSection(
                    plans = plansByMemberType[selectedMemberType].orEmpty(),
                    motionProfile = motion,
                    selectedPlanId = selectedPlan?.id,
                    onPlanSelected = { selectedPlanId = it.id },
                )
            }
        }
    }
}

/**
 * Stateless. The tabs are built in MemberType.entries order, so the caller must pass the index of
 * selectedMemberType in entries for the indicator and the selected tab to match.
 */
@Composable
internal fun MemberTypeTabs(
    selectedMemberType: MemberType,
    selectedTabIndex: Int,
    onMemberTypeSelected: (MemberType) -> Unit,
) {
    val colors = MaterialTheme.colorScheme

    TabRow(
        selectedTabIndex = selectedTabIndex,
        containerColor = colors.surface,
        contentColor = colors.primary,
        indicator = { tabPositions ->
            if (selectedTabIndex in tabPositions.indices) {
                // The indicator is drawn only when the index falls within tabPositions. An
                // out-of-range index such as -1 draws no indicator instead of throwing.
                TabRowDefaults.SecondaryIndicator(
                    modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex]),
                    color = colors.primary,
                )
            }
        },
    ) {
        // Each tab reports its own entry, and the caller decides what state to write.
        MemberType.entries.forEach { memberType ->
            Tab(
                selected = memberType == selectedMemberType,
                onClick = { onMemberTypeSelected(memberType) },
                text = {
                    MemberTypeLabel(memberType, selectedMemberType)()
                },
                selectedContentColor = colors.primary,
                unselectedContentColor = colors.onSurfaceVariant,
            )
        }
    }
}

// The tabs write the chosen member type and move the plan selection to that type's default.
@Composable
internal fun RechargeMemberTypeTabs(
    selectedMemberType: MemberType,
    selectedTabIndex: Int,
    plansByMemberType: Map<MemberType, List<Plan>>,
    selectedMemberTypeNameState: MutableState<String>,
    selectedPlanIdState: MutableState<String?>,
) {
    MemberTypeTabs(selectedMemberType, selectedTabIndex) { memberType ->
        selectedMemberTypeNameState.value = memberType.name
        // defaultPlanFor runs on the newly chosen type's list, so a missing key or an empty list
        // stores null. A previously chosen id is replaced even when the new type offers it too.
        selectedPlanIdState.value = defaultPlanFor(memberType, plansByMemberType[memberType].orEmpty())?.id
    }
}

/**
 * Stateless. It renders the heading, then either the empty state or the plan cards, and reports
 * clicks through onPlanSelected. Selection is marked by comparing each plan's id with
 * selectedPlanId.
 */
@Composable
internal fun RechargePlanSection(
    plans: List<Plan>,
    motionProfile: ListenBondMotionProfile,
    selectedPlanId: String?,
    onPlanSelected: (Plan) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(RechargeSpacing.grid),
    ) {
        Text(
            text = "选择会员套餐",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
        )
        if (plans.isEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RechargeCardShape,
                color = MaterialTheme.colorScheme.surfaceContainerLow,
            ) {
                RechargePlanEmptyState()
            }
        } else {
            // maxWidth is the width offered to this box, measured after the LazyColumn's
            // horizontal content padding.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Narrow widths stack the plans; medium widths with many plans use two per row.
                if (maxWidth < 360.dp) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(RechargeSpacing.grid),
                    ) {
                        plans.forEach { plan ->
                            RechargePlanCard(
                                plan = plan,
                                selected = plan.id == selectedPlanId,
                                motionProfile = motionProfile,
                                onClick = { onPlanSelected(plan) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                } else if (plans.size > 2 && maxWidth < 420.dp) {
                    // Example: 3 plans at 400dp take this branch. 2 plans at 400dp skip it and
                    // fall through to the single row.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(RechargeSpacing.grid),
                    ) {
                        // chunked(2) pairs the plans in list order; with 3 plans the rows are [p1,
                        // p2] and [p3].
                        plans.chunked(2).forEach { rowPlans ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(RechargeSpacing.grid),
                                verticalAlignment = Alignment.Top,
                            ) {
                                rowPlans.forEach { plan ->
                                    RechargePlanCard(
                                        plan = plan,
                                        selected = plan.id == selectedPlanId,
                                        motionProfile = motionProfile,
                                        onClick = { onPlanSelected(plan) },
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                                // The Spacer takes the empty half of a row with a single plan, so
                                // the last card stays half width instead of stretching across the
                                // row.
                                if (rowPlans.size == 1) {
                                    Spacer(modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                } else {
                    // Every plan gets an equal weight in one row. This covers widths of 420dp and
                    // up with any number of plans, and 360 to 419dp with at most two plans.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(RechargeSpacing.grid),
                        verticalAlignment = Alignment.Top,
                    ) {
                        plans.forEach { plan ->
                            RechargePlanCard(
                                plan = plan,
                                selected = plan.id == selectedPlanId,
                                motionProfile = motionProfile,
                                onClick = { onPlanSelected(plan) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One selectable plan card. It animates its scale and colors between the selected and unselected
 * looks and is exposed to accessibility as a radio button.
 */
@Composable
private fun RechargePlanCard(
    plan: Plan,
    selected: Boolean,
    motionProfile: ListenBondMotionProfile,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Keyed on plan.id, so a card slot that starts showing a different plan gets a fresh
    // interaction source instead of keeping a stale pressed state.
    val interactionSource = remember(plan.id) { MutableInteractionSource() }
    val planPressing by interactionSource.collectIsPressedAsState()
    // Unselected cards sit slightly smaller; pressing shrinks further unless motion is reduced.
    val planTargetScale = if (motionProfile.reducedMotion) {
        1f
    } else {
        when {
            planPressing -> motionProfile.controlPressedScale
            // Example without reduced motion: a selected, unpressed card targets 1; an unselected
            // one targets 0.98; any pressed card targets controlPressedScale, because pressing is
            // checked first.
            !selected -> 0.98f
            else -> 1f
        }
    }
    // All five animations use the same spec from the motion profile, so scale and colors change in
    // step when the selection moves.
    val scale by animateFloatAsState(
        targetValue = planTargetScale,
        animationSpec = listenBondValueAnimationSpec(motionProfile),
        label = "recharge-plan-scale",
    )
    // Selected cards use the primary container pair, and unselected cards use the low surface
    // container.
    val containerColor by animateColorAsState(
        targetValue = if (selected) colors.primaryContainer else colors.surfaceContainerLow,
        animationSpec = listenBondValueAnimationSpec(motionProfile),
        label = "recharge-plan-container",
    )
    val contentColor by animateColorAsState(
        targetValue = if (selected) colors.onPrimaryContainer else colors.onSurface,
        animationSpec = listenBondValueAnimationSpec(motionProfile),
        label = "recharge-plan-content-color",
    )
    val supportingColor by animateColorAsState(
        targetValue = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant,
        animationSpec = listenBondValueAnimationSpec(motionProfile),
        label = "recharge-plan-supporting-color",
    )
    val priceColor by animateColorAsState(
        targetValue = if (selected) colors.onPrimaryContainer else colors.primary,
        animationSpec = listenBondValueAnimationSpec(motionProfile),
        label = "recharge-plan-price-color",
    )
    // Role and selected state let accessibility services announce the cards as a radio group. The
    // state description is the spoken selected or unselected text.
    val cardSemantics = Modifier.semantics(
        mergeDescendants = false,
        properties = {
            role = Role.RadioButton
            this.selected = selected
            stateDescription = if (selected) "已选中" else "未选中"
        },
    )

    // Card's onClick and the shared interactionSource drive both the click and the pressed scale.
    Card(
        onClick = onClick,
        modifier = modifier
            .graphicsLayer {
                // Scaling in graphicsLayer changes only the drawing, not the measured size, so
                // shrinking a card never moves its neighbours in the row.
                scaleX = scale
                scaleY = scale
            }
            .then(cardSemantics),
        shape = RechargeCardShape,
        colors = CardDefaults.cardColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
        border = if (selected) {
            BorderStroke(ListenBondStroke.standard, colors.primary)
        } else {
            // Only the selected card gets a border; the others rely on the container color.
            null
        },
        interactionSource = interactionSource,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(RechargeSpacing.content),
            verticalArrangement = Arrangement.spacedBy(RechargeSpacing.grid),
        ) {
            // Recommended plans show a pill badge, and the other cards get a Spacer in the same
            // slot.
            if (plan.isRecommended) {
                Surface(
                    shape = CircleShape,
                    color = colors.primary,
                    contentColor = colors.onPrimary,
                ) {
                    RechargePlanCardRecommendation("推荐")()
                }
            } else {
                Spacer(modifier = Modifier.height(RechargeSpacing.section))
            }

            // Title, price and subtitle are each limited to one ellipsized line, so long text does
            // not make a card taller than the others in its row.
            Text(
                text = plan.title,
                style = MaterialTheme.typography.titleMedium,
                color = contentColor,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = plan.price,
                style = MaterialTheme.typography.headlineSmall,
                color = priceColor,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = plan.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = supportingColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Fixed bottom bar with the purchase button and the agreement notice. A null plan disables the
 * button.
 */
@Composable
private fun RechargePurchaseBar(
    plan: Plan?,
    onPurchase: (Plan) -> Unit,
    motionProfile: ListenBondMotionProfile,
) {
    val colors = MaterialTheme.colorScheme
    // Not keyed, so the bar keeps one interaction source for as long as it is composed, whatever
    // plan is passed.
    val interactionSource = remember { MutableInteractionSource() }
    val buttonPressing by interactionSource.collectIsPressedAsState()
    // The same precedence as the cards, minus the unselected state: reduced motion targets 1, a
    // press targets controlPressedScale, otherwise 1.
    val buttonScale by animateFloatAsState(
        targetValue = if (motionProfile.reducedMotion) {
            1f
        } else if (buttonPressing) {
            motionProfile.controlPressedScale
        } else {
            1f
        },
        animationSpec = listenBondValueAnimationSpec(motionProfile),
        label = "recharge-purchase-press-scale",
    )

    // Tonal elevation is none, so the bar's color comes only from surfaceContainer.
    Surface(
        color = colors.surfaceContainer,
        tonalElevation = ListenBondElevation.none,
    ) {
        // navigationBarsPadding sits inside the Surface, so the bar's color extends behind the
        // navigation bar while its content stays clear of it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(
                    horizontal = RechargeSpacing.content,
                    vertical = RechargeSpacing.grid,
                ),
            verticalArrangement = Arrangement.spacedBy(RechargeSpacing.grid),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // plan?.let guards the callback even though enabled already blocks clicks when plan is
            // null.
            Button(
                onClick = { plan?.let(onPurchase) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .graphicsLayer {
                        scaleX = buttonScale
                        scaleY = buttonScale
                    },
                enabled = plan != null,
                shape = RechargeButtonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.onPrimary,
                    disabledContainerColor = colors.surfaceContainerHighest,
                    disabledContentColor = colors.onSurfaceVariant,
                ),
                contentPadding = PaddingValues(horizontal = RechargeSpacing.content, vertical = 0.dp),
                interactionSource = interactionSource,
            ) {
                with(PurchaseLabelContent(plan, motionProfile)) { invoke() }
            }
            // The two agreement titles get primary-colored spans, and the rest of the sentence
            // uses onSurfaceVariant.
            Text(
                text = buildAnnotatedString {
                    append("点击购买即表示同意")
                    withStyle(style = SpanStyle(color = colors.primary)) {
                        append("《用户协议》")
                    }
                    append("和")
                    withStyle(style = SpanStyle(color = colors.primary)) {
                        append("《自动续费协议》")
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Top bar title text.
 */
@Composable
private fun RechargeTitle() {
    Text("会员充值", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

/**
 * The back control is a text button, and a click calls onBack.
 */
@Composable
private fun RechargeBackNavigation(onBack: () -> Unit) {
    TextButton(onClick = onBack) { Text("返回") }
}

/**
 * Shown in place of the cards when the current member type has no plans.
 */
@Composable
private fun RechargePlanEmptyState() {
    Text("暂无可购买的套餐", modifier = Modifier.padding(RechargeSpacing.content), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * With a plan, the label includes the plan's price string after the open-now text. With null, it
 * asks the user to choose a plan.
 */
@Composable
internal fun RechargeButtonText(selectedPlan: Plan?) {
    Text(selectedPlan?.let { "立即开通 ${it.price}" } ?: "请选择套餐", fontWeight = FontWeight.SemiBold)
}
