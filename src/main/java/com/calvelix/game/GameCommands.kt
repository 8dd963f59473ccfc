/*
 * Encodes player actions as a type name plus a JSON argument string, then replays them against a
 * state. request stores the command on a copy of the state. apply parses the arguments, arms the
 * battle clock and reconciles regeneration at the given time, then dispatches on the type to a
 * single engine call. It then arms and advances the result again. Unknown types and extra keys
 * throw IllegalArgumentException, while missing keys or bad enum names throw from JSONObject or
 * valueOf.
 */
package com.calvelix.game

import org.json.JSONObject

/**
 * Game Commands reconcile elapsed time and apply the requested action to the
 * game state, rejecting any argument name the command does not accept.
 */
object GameCommands {
  /**
   * Null values are stored as JSONObject.NULL so the key stays present, which lets apply tell an
   * explicit null apart through isNull.
   */
  fun request(
    s: GameState,
    type: String,
    vararg args: Pair<String, Any?>,
  ): GameState = s.copy(command = GameCommand(type, JSONObject().apply { args.forEach { put(it.first, it.second ?: JSONObject.NULL) } }.toString()))

  fun apply(original: GameState, command: GameCommand, now: Long): GameState {
    // Malformed argument text throws here, before any state is touched.
    val arguments = JSONObject(command.arguments)

    // Rejects any argument key that is not among the accepted names.
    fun applyOnly(vararg names: String) {
      // Only extra keys are rejected, so a missing required key fails later, when getString,
      // getInt or getBoolean throws.
      if (arguments.keys().asSequence().any { key -> key !in names }) {
        throw IllegalArgumentException("Лишние поля команды")
      }
    }

    // Arming and reconciling share the same now, so the battle clock and regeneration agree on
    // elapsed time before the action runs.
    val armed = BattleClock.arm(original.copy(), now)
    val ready = Regeneration.reconcile(armed, now)
    val advanced = when (command.type) {
      "travel" -> arguments.run {
        applyOnly("place")
        TravelEngine.start(ready, Place.valueOf(getString("place")), now)
      }
      "fight" -> arguments.run {
        applyOnly("enemy", "slot")
        BattleEngine.start(
          ready,
          Enemy.valueOf(getString("enemy")),
          now,
          if (isNull("slot")) null else getInt("slot"),
        )
      }
      "act" -> arguments.run {
        applyOnly("skill")
        // The skill is used only if arming and reconciling left the battle equal to the original.
        // If time already moved the battle on, the act is dropped and the reconciled state is
        // returned.
        if (ready.battle == original.battle) BattleClock.act(ready, getInt("skill"), now) else ready
      }
      "retreat" -> arguments.run {
        applyOnly()
        BattleEngine.retreat(ready, now)
      }
      "deposit" -> arguments.run {
        applyOnly("id")
        TownEngine.deposit(ready, getString("id"))
      }
      "withdraw" -> arguments.run {
        applyOnly("id")
        TownEngine.withdraw(ready, getString("id"))
      }
      "equip" -> arguments.run {
        applyOnly("id")
        InventoryEngine.equip(ready, getString("id"))
      }
      "unequip" -> arguments.run {
        applyOnly("slot")
        InventoryEngine.unequip(ready, Slot.valueOf(getString("slot")))
      }
      "allocate" -> arguments.run {
        // Any subset of attribute names is accepted, and each key present becomes one map entry;
        // for example, two attribute keys give a two-entry map.
        applyOnly(*Attribute.entries.map { it.name }.toTypedArray())
        ProgressionEngine.allocate(
          ready,
          keys().asSequence().associate { Attribute.valueOf(it) to getInt(it) },
        )
      }
      "questAccept" -> arguments.run {
        applyOnly()
        QuestEngine.accept(ready)
      }
      "questClaim" -> arguments.run {
        applyOnly("skip")
        QuestEngine.claim(ready, getBoolean("skip"))
      }
      "mentorAccept" -> arguments.run {
        applyOnly("class")
        MentorEngine.accept(ready, HeroClass.valueOf(getString("class")))
      }
      "mentorCancel" -> arguments.run {
        applyOnly()
        MentorEngine.cancel(ready)
      }
      "learn" -> arguments.run {
        applyOnly("skill")
        SkillEngine.learn(ready, getInt("skill"))
      }
      "skillEquip" -> arguments.run {
        applyOnly("slot", "skill")
        // The slot is required, while the skill may be JSON null and is passed on as null.
        SkillEngine.equip(ready, getInt("slot"), if (isNull("skill")) null else getInt("skill"))
      }
      "skillReset" -> arguments.run {
        applyOnly()
        SkillEngine.reset(ready)
      }
      "discard" -> arguments.run {
        applyOnly("id", "count")
        BagActions.discard(ready, getString("id"), getInt("count"))
      }
      "sell" -> arguments.run {
        applyOnly("id")
        TownEngine.sell(ready, getString("id"))
      }
      "inspect" -> arguments.run {
        applyOnly()
        QuestEngine.inspectMerchant(ready)
      }
      "identify" -> arguments.run {
        applyOnly("id")
        LootAffixes.identify(ready, getString("id"))
      }
      "dungeonEnter" -> arguments.run {
        applyOnly("pass", "ticket")
        DungeonEngine.enter(ready, DungeonPass.valueOf(getString("pass")), getBoolean("ticket"))
      }
      "dungeonRoom" -> arguments.run {
        applyOnly()
        DungeonEngine.startRoom(ready)
      }
      "dungeonLeave" -> arguments.run {
        applyOnly()
        DungeonEngine.leave(ready)
      }
      "trialAccept" -> arguments.run {
        applyOnly("subclass")
        MentorEngine.acceptTrial(ready, Subclass.valueOf(getString("subclass")))
      }
      "trialClaim" -> arguments.run {
        applyOnly()
        MentorEngine.claimTrial(ready)
      }
      "consume" -> arguments.run {
        applyOnly("id")
        Potions.consume(ready, getString("id"))
      }
      "mentorClaim" -> arguments.run {
        applyOnly()
        MentorEngine.claim(ready)
      }
      "create" -> arguments.run {
        applyOnly("name", "gender")
        // A hero can be created only while none exists; require throws IllegalArgumentException
        // otherwise.
        require(ready.hero == null)
        val name = getString("name").trim()
        // The name is trimmed before both the check and storage, so the stored name has no
        // surrounding whitespace.
        require(isValidHeroName(name))
        // The wire cannot choose the class, level, attributes, or owned items.
        GameState(
          hero = Hero(
            name = name,
            heroClass = HeroClass.NOVICE,
            gender = Gender.valueOf(getString("gender")),
          ).withStarter(),
          area = Area.CAMP,
          place = Place.CAMP,
        )
      }
      else -> throw IllegalArgumentException("Неизвестная команда")
    }
    // The post-action state, including the fresh one built by create, is armed and advanced at the
    // same now.
    return Regeneration.advance(BattleClock.arm(advanced, now), now)
  }
}
