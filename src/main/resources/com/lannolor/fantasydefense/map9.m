# Stage 9: campaign 2, level 2.
# Format: see unnamed.MapLoader.
size 11 18
theme 16
gold 290
keep 3 7
midrow 9
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
path 11 15 -4 0 0 2 -4 0 0 -6 4 0 0 -4
prop 9 9 50
prop 0 12 52
prop 8 16 58
prop 4 12 56
prop 10 17 51
wave 0 3 30
wave 1 3 24
wave 3 3 36
wave 0 4 30
wave 1 5 24
wave 3 4 36
wave 0 6 30
wave 8 1 60
