/*
 * Animates the hero's face and gaze pose frame by frame, writing each result into the
 * MutableHeroFace and MutableHeroGaze the caller passes to sample. Each frame's base pose comes
 * from one of three sources, staged in the sample* fields: the active score's keyframes, a
 * recovery curve begun by startRecovery, or a neutral pose. The mouth transition, the carry offset
 * recorded by startScore and the annoyance adjustment are then layered on top. After each frame
 * the pose before annoyance and its per-second velocities are kept in the last* fields, which
 * startScore and startRecovery read as their starting points. forceStatic drops all running motion
 * and returns to the neutral pose.
 */
package com.pelvania.mobile.home.hero

internal class HeroFaceTrack {
    /**
     * Current annoyance level, kept in 0..1 and recomputed on every sample call; it is exposed
     * here and also copied into out.annoyanceGain.
     */
    var annoyanceGain: Float = 0f
        private set
    private var annoyanceStart = 0f
    private var annoyanceTarget = 0f
    private var annoyanceStartedAtNanos = 0L
    /**
     * Kept at 1 or more so the progress division in sample never divides by zero.
     */
    private var annoyanceDurationNanos = 1L
    /**
     * Time of the latest annoyance input, or Long.MIN_VALUE once the falloff has started or when
     * no input is pending.
     */
    private var lastAnnoyanceInputAtNanos = Long.MIN_VALUE
    /**
     * Snapshot of the last output pose, taken by startRecovery; it is read only while
     * recoveryStartedAtNanos is set.
     */
    private var recoveryStart = HeroFaceKeyframe(0L)
    /**
     * Long.MIN_VALUE means no recovery is running.
     */
    private var recoveryStartedAtNanos = Long.MIN_VALUE
    private var recoveryDurationNanos = 1L
    private var recoveryStartVelocityBaseAperture = 0f
    private var recoveryStartVelocityEyeHeightGain = 0f
    private var recoveryStartVelocityEyeTiltDegrees = 0f
    private var recoveryStartVelocityMouthWidthScale = 0f
    private var recoveryStartVelocitySmileSag = 0f
    private var recoveryStartVelocityGazeX = 0f
    private var recoveryStartVelocityGazeY = 0f
    /**
     * Offsets between the previous pose and the new score's first frame; applyCarry adds them and
     * lets them fade to zero.
     */
    private var carryBaseAperture = 0f
    private var carryEyeHeightGain = 0f
    private var carryEyeTiltDegrees = 0f
    private var carryMouthWidthScale = 0f
    private var carrySmileSag = 0f
    private var carryGazeX = 0f
    private var carryGazeY = 0f
    private var carryVelocityBaseAperture = 0f
    private var carryVelocityEyeHeightGain = 0f
    private var carryVelocityEyeTiltDegrees = 0f
    private var carryVelocityMouthWidthScale = 0f
    private var carryVelocitySmileSag = 0f
    private var carryVelocityGazeX = 0f
    private var carryVelocityGazeY = 0f
    /**
     * Long.MIN_VALUE means no carry is being applied.
     */
    private var carryStartedAtNanos = Long.MIN_VALUE
    /**
     * Carry blend length of 140 ms; nothing in this class reassigns it.
     */
    private var carryDurationNanos = 140_000_000L
    /**
     * Pose written on the previous frame, with carry but without annoyance; updateVelocity diffs
     * against these values.
     */
    private var lastBaseAperture = 1f
    private var lastEyeHeightGain = 1f
    private var lastEyeTiltDegrees = 0f
    private var lastMouthMode = HeroMouthMode.Normal
    private var lastMouthModeProgress = 1f
    /**
     * Mode last handed to sampleMouthPresentation; a change to it starts a new mouth transition.
     */
    private var mouthTargetMode = HeroMouthMode.Normal
    private var mouthTransitionFrom = HeroMouthMode.Normal
    private var mouthTransitionTo = HeroMouthMode.Normal
    /**
     * Long.MIN_VALUE means no mouth transition is running.
     */
    private var mouthTransitionStartedAtNanos = Long.MIN_VALUE
    /**
     * SmallO openness at the start and end of the running mouth transition.
     */
    private var mouthTransitionStartProgress = 1f
    private var mouthTransitionEndProgress = 1f
    /**
     * Result of sampleMouthPresentation for the current frame.
     */
    private var sampledMouthMode = HeroMouthMode.Normal
    private var sampledMouthProgress = 1f
    private var lastMouthWidthScale = 1f
    private var lastSmileSag = 0f
    private var lastGazeX = 0f
    private var lastGazeY = 0f
    /**
     * Per-second rates of change between the last two samples, used as starting velocities for
     * carry and recovery.
     */
    private var lastVelocityBaseAperture = 0f
    private var lastVelocityEyeHeightGain = 0f
    private var lastVelocityEyeTiltDegrees = 0f
    private var lastVelocityMouthWidthScale = 0f
    private var lastVelocitySmileSag = 0f
    private var lastVelocityGazeX = 0f
    private var lastVelocityGazeY = 0f
    /**
     * Long.MIN_VALUE until the first sample, so the first velocity update is skipped.
     */
    private var lastSampleAtNanos = Long.MIN_VALUE
    /**
     * Staging pose filled by the score, recovery or neutral sampling before it is copied to the
     * output.
     */
    private var sampleBaseAperture = 1f
    private var sampleEyeHeightGain = 1f
    private var sampleEyeTiltDegrees = 0f
    private var sampleMouthMode = HeroMouthMode.Normal
    private var sampleMouthWidthScale = 1f
    private var sampleSmileSag = 0f
    private var sampleGazeX = 0f
    private var sampleGazeY = 0f

    /**
     * The new ease starts from the current gain, not the old target, so a call during an ease
     * continues without a jump. For example, at gain 0.4, setAnnoyance(1f, t, 200 ms) eases 0.4 to
     * 1 over 200 ms. Recording the input time restarts the 0.5 s wait before the falloff begins.
     */
    fun setAnnoyance(target: Float, activeNanos: Long, durationNanos: Long) {
        annoyanceStart = annoyanceGain
        annoyanceTarget = target.coerceIn(0f, 1f)
        annoyanceStartedAtNanos = activeNanos
        annoyanceDurationNanos = durationNanos.coerceAtLeast(1L)
        lastAnnoyanceInputAtNanos = activeNanos
    }

    // Remembers the offset between the current pose and the score's first frame so it can be blended out.
    fun startScore(activeScore: HeroActiveScore, gazeXEyeWidths: Float, gazeYEyeHeights: Float) {
        // At elapsed 0, sampleFace returns the first keyframe itself, so with no carry the first
        // frame of the score would jump away from the previous pose.
        val firstKeyframe = sampleFace(activeScore.score.faceKeyframes, elapsedNanos = 0L)
        // Carry is the last pose minus the score's start, so at carry time 0 the sum reproduces
        // the last pose; for example, last aperture 0.7 and first frame 1.0 gives a carry of -0.3.
        carryBaseAperture = lastBaseAperture - firstKeyframe.baseAperture
        carryEyeHeightGain = lastEyeHeightGain - firstKeyframe.eyeHeightGain
        carryEyeTiltDegrees = lastEyeTiltDegrees - firstKeyframe.eyeTiltDegrees
        carryMouthWidthScale = lastMouthWidthScale - firstKeyframe.mouthWidthScale
        carrySmileSag = lastSmileSag - firstKeyframe.smileSag
        // Sampling the gaze through the same staging path as sample does, including randomSign and
        // any gaze keyframes that override the face keyframe gaze, makes the carry cancel the
        // actual first-frame gaze.
        sampleFaceInto(activeScore.score.faceKeyframes, 0L, activeScore.randomSign)
        sampleScoreGazeInto(activeScore.score.gazeKeyframes, 0L, activeScore.randomSign)
        // Gaze carry is measured against the gaze the caller passes in, not against lastGazeX or
        // lastGazeY.
        carryGazeX = gazeXEyeWidths - sampleGazeX
        carryGazeY = gazeYEyeHeights - sampleGazeY
        // Previous velocities become the start slopes of the carry curves, so motion keeps its
        // speed across the switch.
        carryVelocityBaseAperture = lastVelocityBaseAperture
        carryVelocityEyeHeightGain = lastVelocityEyeHeightGain
        carryVelocityEyeTiltDegrees = lastVelocityEyeTiltDegrees
        carryVelocityMouthWidthScale = lastVelocityMouthWidthScale
        carryVelocitySmileSag = lastVelocitySmileSag
        carryVelocityGazeX = lastVelocityGazeX
        carryVelocityGazeY = lastVelocityGazeY
        // Carry is timed from the score's own start, so its elapsed time matches the score's
        // elapsed time.
        carryStartedAtNanos = activeScore.startedAtActiveNanos
    }

    fun sample(
        score: HeroActiveScore?,
        activeNanos: Long,
        out: MutableHeroFace,
        outGaze: MutableHeroGaze,
    ) {
        // With no score, elapsed stays 0; it is used only in the score branch.
        val elapsed = score?.elapsedAt(activeNanos) ?: 0L
        if (score != null) {
            // Any active score cancels a running recovery, so recovery only advances on frames
            // without a score.
            recoveryStartedAtNanos = Long.MIN_VALUE
            sampleFaceInto(score.score.faceKeyframes, elapsed, score.randomSign)
            sampleScoreGazeInto(score.score.gazeKeyframes, elapsed, score.randomSign)
        } else if (recoveryStartedAtNanos != Long.MIN_VALUE) {
            sampleRecoveryInto(activeNanos)
        } else {
            setNeutralSample()
        }
        out.baseAperture = sampleBaseAperture
        out.eyeHeightGain = sampleEyeHeightGain
        out.eyeTiltDegrees = sampleEyeTiltDegrees
        // The mouth transition works on the staged mode, so changes from score, recovery or
        // neutral sampling are all animated.
        sampleMouthPresentation(sampleMouthMode, activeNanos)
        out.mouthMode = sampledMouthMode
        out.mouthModeProgress = sampledMouthProgress
        // Openness is reported only for SmallO; every other mode reports 0.
        out.mouthOpenGain = if (sampledMouthMode == HeroMouthMode.SmallO) sampledMouthProgress else 0f
        out.mouthWidthScale = sampleMouthWidthScale
        out.smileSag = sampleSmileSag
        outGaze.xEyeWidths = sampleGazeX
        outGaze.yEyeHeights = sampleGazeY
        // Carry is added after the base pose is written but before velocities and last* values are
        // taken, so those include it.
        applyCarry(activeNanos, out, outGaze)
        // The falloff check runs before progress is computed, so a falloff that starts now is
        // already applied on this frame.
        maybeStartAnnoyanceFalloff(activeNanos)
        // For example, an ease started at 1000 ms lasting 220 ms gives progress 0.5 at 1110 ms;
        // times before the start give 0.
        val annoyanceProgress = ((activeNanos - annoyanceStartedAtNanos).toFloat() /
            annoyanceDurationNanos.toFloat()).coerceIn(0f, 1f)
        annoyanceGain = HeroMotionMath.smoothLerp(
            annoyanceStart,
            annoyanceTarget,
            annoyanceProgress,
        ).coerceIn(0f, 1f)
        // Must run before the last* fields are overwritten, because it diffs the new output
        // against them.
        updateVelocity(activeNanos, out, outGaze)
        lastBaseAperture = out.baseAperture
        lastEyeHeightGain = out.eyeHeightGain
        lastEyeTiltDegrees = out.eyeTiltDegrees
        lastMouthMode = out.mouthMode
        lastMouthModeProgress = out.mouthModeProgress
        lastMouthWidthScale = out.mouthWidthScale
        lastSmileSag = out.smileSag
        lastGazeX = outGaze.xEyeWidths
        lastGazeY = outGaze.yEyeHeights
        lastSampleAtNanos = activeNanos
        // Annoyance is applied after the last-pose bookkeeping, so it never feeds into velocities or carry.
        if (annoyanceGain > 0f) {
            // At full annoyance, aperture is scaled by 0.9, mouth width by 0.94, and smile sag
            // drops by 0.06.
            out.baseAperture *= (1f - annoyanceGain * 0.10f)
            out.mouthWidthScale *= (1f - annoyanceGain * 0.06f)
            out.smileSag -= annoyanceGain * 0.06f
        }
        out.annoyanceGain = annoyanceGain
    }

    /**
     * Turns a mode change into a 70 ms spring transition of SmallO openness, leaving the result in
     * sampledMouthMode and sampledMouthProgress.
     */
    private fun sampleMouthPresentation(targetMode: HeroMouthMode, activeNanos: Long) {
        if (targetMode != mouthTargetMode) {
            mouthTransitionFrom = lastMouthMode
            mouthTransitionTo = targetMode
            // When leaving SmallO, the transition starts from the openness last shown, so an
            // interrupted half-open mouth closes from where it was. From any other mode it starts
            // closed.
            mouthTransitionStartProgress = if (
                mouthTransitionFrom == HeroMouthMode.SmallO
            ) {
                lastMouthModeProgress
            } else {
                0f
            }
            // For example, Normal to SmallO runs openness 0 to 1, and SmallO at 0.6 to Normal runs
            // 0.6 to 0.
            mouthTransitionEndProgress = if (mouthTransitionTo == HeroMouthMode.SmallO) 1f else 0f
            mouthTransitionStartedAtNanos = activeNanos
            mouthTargetMode = targetMode
        }
        // With no transition running, or between identical modes at the same openness, the target
        // is shown fully at once.
        if (
            mouthTransitionStartedAtNanos == Long.MIN_VALUE ||
            (mouthTransitionFrom == mouthTransitionTo &&
                mouthTransitionStartProgress == mouthTransitionEndProgress)
        ) {
            sampledMouthMode = targetMode
            sampledMouthProgress = 1f
            return
        }
        // Elapsed time is divided by the 70 ms transition length and clamped to 0..1 before the
        // spring is applied.
        val rawProgress = ((activeNanos - mouthTransitionStartedAtNanos) /
            MouthTransitionNanos.toFloat()).coerceIn(0f, 1f)
        val progress = HeroMotionMath.springProgress(rawProgress, MouthSpringAngularFrequency)
        // The transition ends only once the spring value reaches 1; the start time is cleared so
        // later frames take the early return.
        if (progress >= 1f) {
            mouthTransitionStartedAtNanos = Long.MIN_VALUE
            sampledMouthMode = targetMode
            sampledMouthProgress = 1f
            return
        }
        val openProgress = HeroMotionMath.lerp(
            mouthTransitionStartProgress,
            mouthTransitionEndProgress,
            progress,
        ).coerceIn(0f, 1f)
        // While closing, the mouth stays SmallO until openness falls to 0.001 or below. Any target
        // other than SmallO is shown as Normal with progress 1 until the spring finishes.
        if (openProgress > 0.001f || mouthTransitionTo == HeroMouthMode.SmallO) {
            sampledMouthMode = HeroMouthMode.SmallO
            sampledMouthProgress = openProgress
        } else {
            sampledMouthMode = HeroMouthMode.Normal
            sampledMouthProgress = 1f
        }
    }

    /**
     * Adds a curve to every face and gaze channel that starts at the carry offset with the carried
     * velocity and ends at 0 with velocity 0 after carryDurationNanos.
     */
    private fun applyCarry(activeNanos: Long, face: MutableHeroFace, gaze: MutableHeroGaze) {
        // No score hand-off is being blended.
        if (carryStartedAtNanos == Long.MIN_VALUE) return
        // Clamped at 0 because the score's start time can lie after the current frame time.
        val elapsedNanos = (activeNanos - carryStartedAtNanos).coerceAtLeast(0L)
        val progress = (elapsedNanos.toFloat() / carryDurationNanos.toFloat()).coerceIn(0f, 1f)
        // Seconds are used because the carried velocities are per second.
        val durationSeconds = carryDurationNanos / 1_000_000_000f
        val timeSeconds = elapsedNanos / 1_000_000_000f
        face.baseAperture += HeroMotionMath.hermite(
            p0 = carryBaseAperture,
            v0 = carryVelocityBaseAperture,
            p1 = 0f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        face.eyeHeightGain += HeroMotionMath.hermite(
            p0 = carryEyeHeightGain,
            v0 = carryVelocityEyeHeightGain,
            p1 = 0f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        face.eyeTiltDegrees += HeroMotionMath.hermite(
            p0 = carryEyeTiltDegrees,
            v0 = carryVelocityEyeTiltDegrees,
            p1 = 0f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        face.mouthWidthScale += HeroMotionMath.hermite(
            p0 = carryMouthWidthScale,
            v0 = carryVelocityMouthWidthScale,
            p1 = 0f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        face.smileSag += HeroMotionMath.hermite(
            p0 = carrySmileSag,
            v0 = carryVelocitySmileSag,
            p1 = 0f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        gaze.xEyeWidths += HeroMotionMath.hermite(
            p0 = carryGazeX,
            v0 = carryVelocityGazeX,
            p1 = 0f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        gaze.yEyeHeights += HeroMotionMath.hermite(
            p0 = carryGazeY,
            v0 = carryVelocityGazeY,
            p1 = 0f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        // The last frame still adds the curve at full duration before the carry is switched off.
        if (progress >= 1f) carryStartedAtNanos = Long.MIN_VALUE
    }

    // Once no annoyance input arrived for 0.5 s, fades the annoyance back to zero.
    private fun maybeStartAnnoyanceFalloff(activeNanos: Long) {
        // Runs only while annoyance is rising or held and an input is still pending.
        if (annoyanceTarget <= 0f || lastAnnoyanceInputAtNanos == Long.MIN_VALUE) return
        if (activeNanos - lastAnnoyanceInputAtNanos < 500_000_000L) return
        annoyanceStart = annoyanceGain
        annoyanceTarget = 0f
        // The falloff start is placed exactly 0.5 s after the last input, so a late frame lands
        // partway in. For example, input at 1.0 s and a frame at 1.61 s give a start of 1.5 s and
        // progress 110/220 = 0.5.
        annoyanceStartedAtNanos = lastAnnoyanceInputAtNanos + 500_000_000L
        annoyanceDurationNanos = 220_000_000L
        // Clearing the input time makes the falloff start only once per input.
        lastAnnoyanceInputAtNanos = Long.MIN_VALUE
    }

    /**
     * Starts a blend from the last output pose and velocities back to neutral over durationNanos.
     * It advances only on sample calls with a null score.
     */
    fun startRecovery(activeNanos: Long, durationNanos: Long) {
        recoveryStart = HeroFaceKeyframe(
            atNanos = 0L,
            baseAperture = lastBaseAperture,
            eyeHeightGain = lastEyeHeightGain,
            eyeTiltDegrees = lastEyeTiltDegrees,
            mouthMode = lastMouthMode,
            mouthWidthScale = lastMouthWidthScale,
            smileSag = lastSmileSag,
            gazeXEyeWidths = lastGazeX,
            gazeYEyeHeights = lastGazeY,
        )
        recoveryStartVelocityBaseAperture = lastVelocityBaseAperture
        recoveryStartVelocityEyeHeightGain = lastVelocityEyeHeightGain
        recoveryStartVelocityEyeTiltDegrees = lastVelocityEyeTiltDegrees
        recoveryStartVelocityMouthWidthScale = lastVelocityMouthWidthScale
        recoveryStartVelocitySmileSag = lastVelocitySmileSag
        recoveryStartVelocityGazeX = lastVelocityGazeX
        recoveryStartVelocityGazeY = lastVelocityGazeY
        // The snapshot already includes any carry, so the carry is stopped to avoid adding it
        // twice.
        carryStartedAtNanos = Long.MIN_VALUE
        recoveryStartedAtNanos = activeNanos
        // Kept at 1 or more so the progress division cannot divide by zero.
        recoveryDurationNanos = durationNanos.coerceAtLeast(1L)
    }

    /**
     * Clears the annoyance, recovery, carry and mouth-transition timers and returns every last*
     * value and velocity to neutral. The recovery snapshot and carry offsets are left as they are,
     * but they are read only while their start times are set.
     */
    fun forceStatic() {
        annoyanceGain = 0f
        annoyanceTarget = 0f
        annoyanceStart = 0f
        annoyanceStartedAtNanos = 0L
        annoyanceDurationNanos = 1L
        lastAnnoyanceInputAtNanos = Long.MIN_VALUE
        recoveryStartedAtNanos = Long.MIN_VALUE
        carryStartedAtNanos = Long.MIN_VALUE
        lastBaseAperture = 1f
        lastEyeHeightGain = 1f
        lastEyeTiltDegrees = 0f
        lastMouthMode = HeroMouthMode.Normal
        mouthTargetMode = HeroMouthMode.Normal
        mouthTransitionFrom = HeroMouthMode.Normal
        mouthTransitionTo = HeroMouthMode.Normal
        mouthTransitionStartedAtNanos = Long.MIN_VALUE
        mouthTransitionStartProgress = 1f
        mouthTransitionEndProgress = 1f
        sampledMouthMode = HeroMouthMode.Normal
        sampledMouthProgress = 1f
        lastMouthModeProgress = 1f
        lastMouthWidthScale = 1f
        lastSmileSag = 0f
        lastGazeX = 0f
        lastGazeY = 0f
        lastVelocityBaseAperture = 0f
        lastVelocityEyeHeightGain = 0f
        lastVelocityEyeTiltDegrees = 0f
        lastVelocityMouthWidthScale = 0f
        lastVelocitySmileSag = 0f
        lastVelocityGazeX = 0f
        lastVelocityGazeY = 0f
        // With no previous sample time, the next updateVelocity call is skipped instead of
        // measuring a jump from the old pose.
        lastSampleAtNanos = Long.MIN_VALUE
        setNeutralSample()
    }

    /**
     * Each channel follows a curve from the snapshot value and velocity to its neutral value (1
     * for aperture, eye height and mouth width, 0 for the rest) with end velocity 0. This makes
     * the hand-off to setNeutralSample continuous once recovery ends.
     */
    private fun sampleRecoveryInto(activeNanos: Long) {
        val elapsed = activeNanos - recoveryStartedAtNanos
        val duration = recoveryDurationNanos
        val elapsedNanos = elapsed.coerceAtLeast(0L).toFloat()
        val durationNanos = duration.toFloat()
        val progress = (elapsedNanos / durationNanos).coerceIn(0f, 1f)
        // The eased value is used only to pick the mouth mode; the numeric channels follow the
        // curves below.
        val eased = HeroMotionMath.sCurve(progress)
        val durationSeconds = durationNanos / 1_000_000_000f
        val timeSeconds = elapsedNanos / 1_000_000_000f
        sampleBaseAperture = HeroMotionMath.hermite(
            p0 = recoveryStart.baseAperture,
            v0 = recoveryStartVelocityBaseAperture,
            p1 = 1f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        sampleEyeHeightGain = HeroMotionMath.hermite(
            p0 = recoveryStart.eyeHeightGain,
            v0 = recoveryStartVelocityEyeHeightGain,
            p1 = 1f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        sampleEyeTiltDegrees = HeroMotionMath.hermite(
            p0 = recoveryStart.eyeTiltDegrees,
            v0 = recoveryStartVelocityEyeTiltDegrees,
            p1 = 0f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        // The mouth mode switches to Normal halfway through the eased curve, and
        // sampleMouthPresentation then animates that change.
        sampleMouthMode = if (eased < 0.5f) recoveryStart.mouthMode else HeroMouthMode.Normal
        sampleMouthWidthScale = HeroMotionMath.hermite(
            p0 = recoveryStart.mouthWidthScale,
            v0 = recoveryStartVelocityMouthWidthScale,
            p1 = 1f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        sampleSmileSag = HeroMotionMath.hermite(
            p0 = recoveryStart.smileSag,
            v0 = recoveryStartVelocitySmileSag,
            p1 = 0f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        sampleGazeX = HeroMotionMath.hermite(
            p0 = recoveryStart.gazeXEyeWidths,
            v0 = recoveryStartVelocityGazeX,
            p1 = 0f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        sampleGazeY = HeroMotionMath.hermite(
            p0 = recoveryStart.gazeYEyeHeights,
            v0 = recoveryStartVelocityGazeY,
            p1 = 0f,
            v1 = 0f,
            durationSeconds = durationSeconds,
            elapsedSeconds = timeSeconds,
        )
        // Once finished, the next score-less frame falls through to the neutral pose.
        if (progress >= 1f) recoveryStartedAtNanos = Long.MIN_VALUE
    }

    private fun updateVelocity(
        activeNanos: Long,
        face: MutableHeroFace,
        gaze: MutableHeroGaze,
    ) {
        // Skips the first sample and frames whose time did not advance, which would otherwise
        // divide by zero or a negative interval.
        if (lastSampleAtNanos == Long.MIN_VALUE || activeNanos <= lastSampleAtNanos) return
        // For example, aperture going from 0.8 to 0.9 over 16 ms gives a velocity of 6.25 per
        // second.
        val deltaSeconds = (activeNanos - lastSampleAtNanos) / 1_000_000_000f
        lastVelocityBaseAperture = (face.baseAperture - lastBaseAperture) / deltaSeconds
        lastVelocityEyeHeightGain = (face.eyeHeightGain - lastEyeHeightGain) / deltaSeconds
        lastVelocityEyeTiltDegrees = (face.eyeTiltDegrees - lastEyeTiltDegrees) / deltaSeconds
        lastVelocityMouthWidthScale = (face.mouthWidthScale - lastMouthWidthScale) / deltaSeconds
        lastVelocitySmileSag = (face.smileSag - lastSmileSag) / deltaSeconds
        lastVelocityGazeX = (gaze.xEyeWidths - lastGazeX) / deltaSeconds
        lastVelocityGazeY = (gaze.yEyeHeights - lastGazeY) / deltaSeconds
    }

    /**
     * Returns the interpolated keyframe as a value. Unlike sampleFaceInto it does not apply
     * randomSign, and it writes no state.
     */
    private fun sampleFace(keyframes: List<HeroFaceKeyframe>, elapsedNanos: Long): HeroFaceKeyframe {
        if (keyframes.isEmpty()) return HeroFaceKeyframe(0L)
        if (elapsedNanos <= keyframes.first().atNanos) return keyframes.first()
        // Scans for the first pair of keyframes whose end time is at or after the elapsed time,
        // which relies on the keyframes being in ascending atNanos order.
        for (index in 0 until keyframes.lastIndex) {
            val start = keyframes[index]
            val end = keyframes[index + 1]
            if (elapsedNanos <= end.atNanos) {
                // Keyframes with equal times are divided by at least 1 ns. For example, start 100
                // ms, end 300 ms and elapsed 200 ms give t = 0.5 before easing.
                val t = ((elapsedNanos - start.atNanos).toFloat() /
                    (end.atNanos - start.atNanos).coerceAtLeast(1L).toFloat())
                val eased = HeroMotionMath.sCurve(t)
                return HeroFaceKeyframe(
                    atNanos = elapsedNanos,
                    baseAperture = HeroMotionMath.lerp(start.baseAperture, end.baseAperture, eased),
                    eyeHeightGain = HeroMotionMath.lerp(start.eyeHeightGain, end.eyeHeightGain, eased),
                    eyeTiltDegrees = HeroMotionMath.lerp(start.eyeTiltDegrees, end.eyeTiltDegrees, eased),
                    mouthMode = if (eased < 0.5f) start.mouthMode else end.mouthMode,
                    mouthWidthScale = HeroMotionMath.lerp(start.mouthWidthScale, end.mouthWidthScale, eased),
                    smileSag = HeroMotionMath.lerp(start.smileSag, end.smileSag, eased),
                    gazeXEyeWidths = HeroMotionMath.lerp(start.gazeXEyeWidths, end.gazeXEyeWidths, eased),
                    gazeYEyeHeights = HeroMotionMath.lerp(start.gazeYEyeHeights, end.gazeYEyeHeights, eased),
                )
            }
        }
        // Past the last keyframe, the pose holds at the last keyframe.
        return keyframes.last()
    }

    /**
     * Same segment search and easing as sampleFace, but the result goes into the staging fields
     * and the gaze X is mirrored by randomSign.
     */
    private fun sampleFaceInto(
        keyframes: List<HeroFaceKeyframe>,
        elapsedNanos: Long,
        randomSign: Int,
    ) {
        // An empty face track gives the neutral pose.
        if (keyframes.isEmpty()) {
            setNeutralSample()
            return
        }
        if (elapsedNanos <= keyframes.first().atNanos) {
            setSampleFrom(keyframes.first(), randomSign)
            return
        }
        for (index in 0 until keyframes.lastIndex) {
            val start = keyframes[index]
            val end = keyframes[index + 1]
            if (elapsedNanos <= end.atNanos) {
                val t = ((elapsedNanos - start.atNanos).toFloat() /
                    (end.atNanos - start.atNanos).coerceAtLeast(1L).toFloat())
                val eased = HeroMotionMath.sCurve(t)
                sampleBaseAperture = HeroMotionMath.lerp(start.baseAperture, end.baseAperture, eased)
                sampleEyeHeightGain = HeroMotionMath.lerp(start.eyeHeightGain, end.eyeHeightGain, eased)
                sampleEyeTiltDegrees = HeroMotionMath.lerp(start.eyeTiltDegrees, end.eyeTiltDegrees, eased)
                sampleMouthMode = if (eased < 0.5f) start.mouthMode else end.mouthMode
                sampleMouthWidthScale = HeroMotionMath.lerp(start.mouthWidthScale, end.mouthWidthScale, eased)
                sampleSmileSag = HeroMotionMath.lerp(start.smileSag, end.smileSag, eased)
                // Only the horizontal gaze takes the sign; the vertical gaze is never mirrored.
                sampleGazeX = HeroMotionMath.lerp(start.gazeXEyeWidths, end.gazeXEyeWidths, eased) * randomSign
                sampleGazeY = HeroMotionMath.lerp(start.gazeYEyeHeights, end.gazeYEyeHeights, eased)
                return
            }
        }
        setSampleFrom(keyframes.last(), randomSign)
    }

    /**
     * Copies one keyframe into the staging fields, mirroring the gaze X by randomSign in the same
     * way as the interpolated path.
     */
    private fun setSampleFrom(keyframe: HeroFaceKeyframe, randomSign: Int) {
        sampleBaseAperture = keyframe.baseAperture
        sampleEyeHeightGain = keyframe.eyeHeightGain
        sampleEyeTiltDegrees = keyframe.eyeTiltDegrees
        sampleMouthMode = keyframe.mouthMode
        sampleMouthWidthScale = keyframe.mouthWidthScale
        sampleSmileSag = keyframe.smileSag
        sampleGazeX = keyframe.gazeXEyeWidths * randomSign
        sampleGazeY = keyframe.gazeYEyeHeights
    }

    /**
     * Overrides the staged gaze with the score's separate gaze track; it must run after
     * sampleFaceInto so this override wins.
     */
    private fun sampleScoreGazeInto(
        keyframes: List<HeroGazeKeyframe>,
        elapsedNanos: Long,
        sign: Int,
    ) {
        // With no gaze keyframes, the gaze taken from the face keyframes is left in place.
        if (keyframes.isEmpty()) return
        if (elapsedNanos <= keyframes.first().atNanos) {
            sampleGazeX = keyframes.first().xEyeWidths * sign
            sampleGazeY = keyframes.first().yEyeHeights
            return
        }
        for (index in 0 until keyframes.lastIndex) {
            val start = keyframes[index]
            val end = keyframes[index + 1]
            if (elapsedNanos <= end.atNanos) {
                val t = (elapsedNanos - start.atNanos).toFloat() /
                    (end.atNanos - start.atNanos).coerceAtLeast(1L).toFloat()
                val eased = HeroMotionMath.sCurve(t)
                sampleGazeX = HeroMotionMath.lerp(start.xEyeWidths, end.xEyeWidths, eased) * sign
                sampleGazeY = HeroMotionMath.lerp(start.yEyeHeights, end.yEyeHeights, eased)
                return
            }
        }
        sampleGazeX = keyframes.last().xEyeWidths * sign
        sampleGazeY = keyframes.last().yEyeHeights
    }

    /**
     * Neutral pose, matching the endpoints that recovery blends toward and the values forceStatic
     * restores.
     */
    private fun setNeutralSample() {
        sampleBaseAperture = 1f
        sampleEyeHeightGain = 1f
        sampleEyeTiltDegrees = 0f
        sampleMouthMode = HeroMouthMode.Normal
        sampleMouthWidthScale = 1f
        sampleSmileSag = 0f
        sampleGazeX = 0f
        sampleGazeY = 0f
    }

    private companion object {
        /**
         * Length of a mouth mode transition, 70 ms.
         */
        const val MouthTransitionNanos = 70_000_000L
        /**
         * Passed to springProgress for every mouth transition.
         */
        const val MouthSpringAngularFrequency = 4f
    }
}
